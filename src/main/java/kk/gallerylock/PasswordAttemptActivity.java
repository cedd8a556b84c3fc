/*
 * Shows the lockout wait screen that LoginPatternActivity opens once AttemptTracker stops allowing
 * attempts. onCreate loads the saved tracker, works out how much of the level's wait is left and
 * counts it down, then routes to the pattern or number login depending on the locktype setting.
 * Back is disabled, and a forgot-password action sends the stored password to the recovery screen
 * when a recovery mail is set.
 */
package kk.gallerylock;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.android.lockpattern.LockPatternActivity;

import inno.calculator.vault.R;

import kk.commonutils.AdUtils;
import kk.commonutils.AttemptTracker;
import kk.commonutils.DatabaseHelper;
import kk.commonutils.FileOperations;
import kk.commonutils.FontUtils;
import kk.commonutils.ThemeUtils;

public class PasswordAttemptActivity extends BaseActivity {
    private TextView timerText;
    private TextView messageText;
    private RelativeLayout adContainer;
    private DatabaseHelper loginDbHelper;
    /**
     * Filled only by loadStoredPassword; it stays null when logininfo has no rows.
     */
    private String storedPassword;
    private AttemptTracker lockoutTracker = new AttemptTracker();

    /**
     * Reads the first column of the first row of logininfo as the password, then closes the cursor
     * and database; it returns false on an empty table or if the query throws, which is only
     * logged.
     */
    private boolean loadStoredPassword() {
        boolean isPasswordSet = false;
        SQLiteDatabase db = this.loginDbHelper.dbHelper.getReadableDatabase();

        // Select All Query
        String selectDetail = "select * from logininfo";

        try {
            Cursor cursor = db.rawQuery(selectDetail, null);

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                this.storedPassword = cursor.getString(0);
                isPasswordSet = true;
            }
            cursor.close();
            db.close();

        } catch (Exception e) {
            Log.i("Error", e.toString());
        }
        return isPasswordSet;
    }

    /**
     * Without a recovery_mail there is nowhere to send to, so only an info dialog appears;
     * otherwise the stored password, possibly null, is passed to PasswordRecoverySendActivity.
     */
    public void forgot_password_clicked(View view) {
        AlertDialog.Builder alertbox;
        String mail = this.preferences.getString("recovery_mail", "");

        if (TextUtils.isEmpty(mail)) {

            alertbox = new AlertDialog.Builder(PasswordAttemptActivity.this);
            alertbox.setTitle(getString(R.string.Info));
            alertbox.setMessage(getString(R.string.sorry_you_are_not_register_mailid));

            alertbox.setPositiveButton(getString(R.string.Ok), null);

            alertbox.create();
            alertbox.show();
        } else {
            loadStoredPassword();
            Intent intent = new Intent(PasswordAttemptActivity.this,
                    PasswordRecoverySendActivity.class);
            intent.putExtra("password", this.storedPassword);
            startActivity(intent);
        }
    }

    /**
     * Back is swallowed, so the wait cannot be skipped by leaving this screen.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int adContainerWidth = 0;

        super.onCreate(savedInstanceState);
        // preferences is inherited from the base activity and is already available after
        // super.onCreate.
        ThemeUtils.applyTheme(this, preferences);

        setContentView(R.layout.password_attempt_activity);

        this.timerText = (TextView) findViewById(R.id.text_timer);
        this.messageText = (TextView) findViewById(R.id.text_msg);
        this.adContainer = (RelativeLayout) findViewById(R.id.adContainer);
        this.loginDbHelper = new DatabaseHelper(this);
        timerText.setTypeface(FontUtils.getTypeface());
        messageText.setTypeface(FontUtils.getTypeface());
        // get display dpi
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The large ad spans the width divided by 1.1, truncated; 1080 pixels gives 981.
        adContainerWidth = (int) ((float) displayMetrics.widthPixels / 1.1f);
        AdUtils.loadLargeNativeAd(PasswordAttemptActivity.this, adContainer, adContainerWidth);
        lockoutTracker = lockoutTracker.loadAttempts(PasswordAttemptActivity.this);

        // remaining time = wait time of the level - time since last update; normal level waits 20 seconds
        long initialFutureTime = System.currentTimeMillis() - lockoutTracker.getLastUpdated();
        // The levels wait 20, 40, 60 and 120 seconds. For example, at MEDIUM with 15 s since the
        // last update, 40000 - 15000 leaves 25000 ms. If the wait has already passed, the result
        // is zero or negative and CountDownTimer finishes at once.
        if (lockoutTracker.getPreviousLevel() == AttemptTracker.AttemptLevel.NORMAL) {
            initialFutureTime = 20000L - initialFutureTime;
        } else if (lockoutTracker.getPreviousLevel() == AttemptTracker.AttemptLevel.MEDIUM) {
            initialFutureTime = 40000L - initialFutureTime;
        } else if (lockoutTracker.getPreviousLevel() == AttemptTracker.AttemptLevel.HIGH) {
            initialFutureTime = 60000L - initialFutureTime;
        } else if (lockoutTracker.getPreviousLevel() == AttemptTracker.AttemptLevel.VERY_HIGH) {
            initialFutureTime = 120000L - initialFutureTime;
        }
        // Ticks once per second, and each tick shows the remaining time through formatWaitTime.
        new CountDownTimer(initialFutureTime, 1000L) {
            @Override
            public void onFinish() {
                // check if pattern lock is set or not
                if (preferences.getString("locktype", getString(R.string.disable)).equals(getString(R.string.enable))) {
                    // load the pattern
                    final char[] oldPattern = FileOperations.loadPattern(PasswordAttemptActivity.this);

                    final Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null,
                            PasswordAttemptActivity.this, LoginPatternActivity.class);
                    intent.putExtra(LockPatternActivity.EXTRA_PATTERN, oldPattern);
                    PasswordAttemptActivity.this.startActivityForResult(intent,
                            0);
                } else {
                    Intent intent = new Intent(PasswordAttemptActivity.this, LoginActivity.class);
                    PasswordAttemptActivity.this.startActivity(intent);
                }
                PasswordAttemptActivity.this.finish();
            }

            @Override
            public void onTick(long millisUntilFinished) {
                timerText.setText(lockoutTracker.formatWaitTime(millisUntilFinished));
            }
        }.start();
        // The unit is chosen by the wait text's length: a text of up to two characters, such as
        // 40, is labelled seconds, and anything longer is labelled minutes.
        String text = "That's " + lockoutTracker.getTotalNoOfAttempts() + " incorrect entries in a row.\nPlease wait "
                + lockoutTracker.getWaitTimeText()
                + ((lockoutTracker.getWaitTimeText().length() > 2) ? " minutes" : " seconds")
                + " before you try again.\n(We do this for security purpose.)";
        messageText.setText(text);
    }
}
