/*
 * Runs a two-stage passcode change on a numeric keypad built in code. The user first types the
 * current passcode, which is compared with the value read from the logininfo table, then types a
 * new passcode of 4 to 8 digits twice; a matching pair replaces the contents of logininfo. Key
 * taps append to or trim the shared passcode string, and one dot is drawn per digit. The Next
 * button sends that string through onNextPressed to checkPassword, which moves step from 1 to 2
 * and keeps the first new entry in firstPassword. computeKeySizes sizes and lays out the twelve
 * keys on create and on each configuration change, and a pause that does not follow onBackPressed
 * finishes the screen with result code 1234.
 */
package kk.gallerylock;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import inno.calculator.vault.R;

import java.text.DateFormat;
import java.util.Date;

import kk.commonutils.DatabaseHelper;
import kk.commonutils.DeviceInfo;
import kk.commonutils.DeviceUtils;
import kk.commonutils.ThemeUtils;

public class PasswordChangeActivity extends BaseActivity {

    /**
     * Holds the twelve keys, each placed by absolute left and top margins rather than by a grid.
     */
    private RelativeLayout keyContainer;

    /**
     * Holds one dot ImageView per typed digit; updateDots keeps its child count equal to the
     * passcode length.
     */
    private LinearLayout passcodeDisplay;
    private TextView displayText, nextButton;

    // screen size category
    private int screenType;
    private DisplayMetrics displayMetrics;
    // width of 1 key
    private int buttonWidth;
    // height of 1 key
    private int buttonHeight;
    // vertical and horizontal margin between the keys
    private int margin;

    /**
     * passcode is the digits typed since the last reset, savedPassword is the value read from
     * logininfo, and firstPassword is the first entry of the new passcode during step 2, empty or
     * null until it is set.
     */
    private String passcode, savedPassword, firstPassword;
    /**
     * keyIndex is the 1-based number of the next key to add and becomes that key's tag; step is 1
     * while the current passcode is checked and 2 while the new one is entered.
     */
    private int keyIndex, step;

    private DatabaseHelper dbHelper;

    /**
     * Drawables in keypad order, read at key tag minus one: tags 1–9 are digits, 10 quits, 11 is
     * zero and 12 is backspace.
     */
    private int[] keyDrawables = new int[]{
            R.drawable.one_button, R.drawable.two_button, R.drawable.three_button,
            R.drawable.four_button, R.drawable.five_button, R.drawable.six_button,
            R.drawable.seven_button, R.drawable.eight_button, R.drawable.nine_button,
            R.drawable.login_quit_button, R.drawable.zero_button, R.drawable.backspace_button
    };

    /**
     * Calculate the new height to scale the drawable to, keeping the bitmap
     * aspect ratio.
     *
     * @param newWidth The new width of the bitmap.
     * @return The high the bitmap must be resized to.
     */
    private int scaleHeight(int newWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding bounds only reads the image size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.one, options);
        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;

        // Example: a 200×150 bound with newWidth 308 gives an aspect of 0.75 and a height of 231.
        float aspect = (float) originalHeight / (float) originalWidth;
        return (int) ((float) newWidth * aspect);
    }

    /**
     * Helper to add a button with preset settings.
     *
     * @param marginLeft left margin of the key
     * @param marginTop top margin of the key
     * @param tag row and column of the key
     */
    private void addKeyButton(int marginLeft, int marginTop, String tag) {
        Button key = new Button(this);
        // The tag is what PasscodeKeyListener parses to decide what the tap does; the drawable
        // array is 0-based, so it is read at keyIndex - 1.
        key.setTag(keyIndex);
        key.setBackgroundResource(keyDrawables[keyIndex - 1]);
        key.setOnClickListener(new PasscodeKeyListener());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);

        params.leftMargin = marginLeft;
        params.topMargin = marginTop;
        key.setLayoutParams(params);
        keyContainer.addView(key);
        // keyIndex advances after each key is added, so it must be reset to 1 before any fresh
        // layout.
        keyIndex++;

    }

    private void computeKeySizes() {
        // Key width depends on the DPI category and the orientation; a category other than 1, 2 or
        // 3 matches no case and leaves buttonWidth at its previous value (0 before the first
        // layout).
        screenType = DeviceInfo.getDpiScale(this);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        if (DeviceUtils.isLandscape()) {
            switch (screenType) {
                case 1:
                    margin = 4;
                    // Example: at 1920 px wide the width is first halved with integer division to
                    // 960, then 960 / 3.8 gives 252 px.
                    buttonWidth = (int) (((float) (displayMetrics.widthPixels / 2)) / (float) 3.8);
                    break;
                case 2:
                    margin = 4;
                    buttonWidth = (int) (((float) displayMetrics.widthPixels / (float) 3.5));
                    break;
                case 3:
                    margin = 4;
                    buttonWidth = (int) (((float) (displayMetrics.widthPixels / 2)) / (float) 4);
                    break;
            }
        } else {
            switch (screenType) {
                case 1:
                    margin = 4;
                    // Example: 1080 px wide gives 1080 / 3.5 = 308 px per key.
                    buttonWidth = (int) (((float) displayMetrics.widthPixels / (float) 3.5));
                    break;
                case 2:
                    margin = 4;
                    buttonWidth = (int) (((float) displayMetrics.widthPixels / (float) 3.5));
                    break;
                case 3:
                    margin = 4;
                    buttonWidth = (int) (((float) displayMetrics.widthPixels / (float) 5));
                    break;
            }
        }

        // Height follows the width so the key images keep their aspect ratio.
        buttonHeight = scaleHeight(buttonWidth);
        // Without this reset, a second layout would start at 13 and read past the end of the
        // 12-entry drawable array.
        keyIndex = 1;

        // remove previously added keys before laying them out again
        keyContainer.removeAllViews();
        layoutKeypad();
    }

    /**
     * Put the objects in the keypad.
     */
    private void layoutKeypad() {
        // Rows fill left to right and top to bottom, so the first row gets tags 1–3 and the last
        // row gets 10, 11 and 12 (quit, zero, backspace). Example with buttonWidth 308 and margin
        // 4: column 2 starts at 308 * 2 + 4 * 3 = 628 px.
        for (int row = 0; row < 4; ++row) {
            for (int col = 0; col < 3; ++col) {

                int marginLeft = (buttonWidth * col) + (margin * (col + 1));
                int marginTop = (buttonHeight * row) + (margin * (row + 1));

                String tag = row + "," + col;
                addKeyButton(marginLeft, marginTop, tag);
            }
        }
    }

    /**
     * Keeps column 0 of the first logininfo row as savedPassword and returns true when a row
     * exists. It returns false when the table is empty or the query throws; in that case the error
     * is only logged and savedPassword is left as it was.
     */
    private boolean loadSavedPassword() {
        boolean result = false;
        SQLiteDatabase db = dbHelper.dbHelper.getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery("select * from logininfo", null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                savedPassword = cursor.getString(0);

                result = true;
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            Log.i("Error", e.toString());
        }

        return result;
    }

    /**
     * Add or removes a Passcode dot.
     */
    private void updateDots() {
        // Only one dot is added or removed per call, so this must run after every single-character
        // change; an emptied passcode is the only case that clears all dots at once.
        if (passcode.length() == 0) {
            passcodeDisplay.removeAllViews();
        } else {
            if (passcode.length() > passcodeDisplay.getChildCount()) {
                ImageView dot = new ImageView(this);
                dot.setImageResource(R.drawable.dot);
                dot.setLayoutParams(new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                passcodeDisplay.addView(dot);
            } else if (passcode.length() < passcodeDisplay.getChildCount()) {
                passcodeDisplay.removeViewAt(passcodeDisplay.getChildCount() - 1);
            }
        }
    }

    private void checkPassword() {
        String toast;

        // The outer branch is taken when the entry differs from the saved passcode or when step is
        // already 2; only a match during step 1 reaches the else branch and advances to step 2.
        if (!savedPassword.equals(passcode) || step != 1) {
            // Either the old password did not match or we are entering the new one.
            if (step == 2) {
                if (TextUtils.isEmpty(firstPassword)) {
                    // The first new entry is stored and the field is cleared for the confirmation
                    // entry.
                    firstPassword = passcode;
                    passcode = "";
                    updateDots();
                    displayText.setText(getString(R.string.re_enter_password));
                } else {
                    // Example: entering 5678 and then 5678 saves it; entering 5678 and then 5679
                    // clears firstPassword, so the next entry starts over as a first entry.
                    if (firstPassword.equals(passcode)) {
                        String timeStamp = DateFormat.getDateTimeInstance()
                                .format(new Date());

                        // Rows are deleted before the insert, so after a successful insert the
                        // table holds only the new passcode and its time stamp, which
                        // loadSavedPassword reads back.
                        dbHelper.deleteAll("logininfo");

                        ContentValues cv = new ContentValues();
                        cv.put("password", passcode);
                        cv.put("datetxt", timeStamp);

                        dbHelper.insertRow(cv, "logininfo");

                        toast = getString(R.string.password_saved);
                        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        toast = getString(R.string.incorrect);
                        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();

                        firstPassword = "";
                        passcode = "";
                        updateDots();
                        displayText.setText(getString(R.string.create_password_4_8));
                    }
                }
            } else {
                // Reached only in step 1 with a wrong current passcode: the message replaces the
                // prompt and the entry is cleared for a retry.
                toast = getString(R.string.wrong_password);
                displayText.setText(toast);

                passcode = "";
                updateDots();
            }
        } else {
            // Step 1 has passed, and the same keypad is now reused for the new passcode.
            step++;

            toast = getString(R.string.create_password_4_8);
            displayText.setText(toast);

            passcode = "";
            updateDots();
        }
    }

    public void onNextPressed() {
        // Length decides the route: 4–8 digits go to checkPassword, more than 8 only replays a
        // fade-in on the dots, and fewer than 4 clears the entry. Example: "123" is discarded and
        // "1234" is checked.
        if (passcode.length() > 3) {
            if (passcode.length() > 8) {
                Animation anim = AnimationUtils.loadAnimation(
                        getApplicationContext(), android.R.anim.fade_in);
                passcodeDisplay.startAnimation(anim);
            } else {
                checkPassword();
            }
        } else {
            passcode = "";

            updateDots();
            // In step 2 a too-short entry also brings back the create-passcode prompt, replacing
            // any re-enter message.
            if (step == 2)
                displayText.setText(getString(R.string.create_password_4_8));
        }
    }

    @Override
    public void onBackPressed() {
        // Clearing lockOnResume before finish makes the onPause that follows skip its result-1234
        // branch; the quit key also exits through here.
        lockOnResume = false;
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the keypad so key sizes match the new orientation and width.
        computeKeySizes();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this, preferences);

        setContentView(R.layout.password_change_activity);

        keyContainer = (RelativeLayout) findViewById(R.id.keyContainer);
        passcodeDisplay = (LinearLayout) findViewById(R.id.passcode_display);
        displayText = (TextView) findViewById(R.id.txtDisplay);
        nextButton = (TextView) findViewById(R.id.bottom_next_button);

        dbHelper = new DatabaseHelper(this);

        // passcode must be non-null before any key tap, Next tap or updateDots reads its length.
        passcode = "";

        // Loaded before step 1 starts because checkPassword compares every step-1 entry against
        // savedPassword.
        loadSavedPassword();
        displayText.setText(getString(R.string.enter_old_password));

        step = 1;

        computeKeySizes();
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextPressed();
            }
        });

        // The animators have no target; LayoutTransition applies them to each dot as it is added
        // or removed, so dots scale in from zero and out to zero over 200 ms.
        Animator disappearing = ObjectAnimator.ofPropertyValuesHolder(
                (Object) null, PropertyValuesHolder.ofFloat("scaleX", 1f, 0f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 0f));
        disappearing.setDuration(200);

        Animator appearing = ObjectAnimator.ofPropertyValuesHolder(
                (Object) null, PropertyValuesHolder.ofFloat("scaleX", 0f, 1f),
                PropertyValuesHolder.ofFloat("scaleY", 0f, 1f));
        appearing.setDuration(200);

        LayoutTransition transition = new LayoutTransition();
        transition.setAnimator(LayoutTransition.APPEARING, appearing);
        transition.setAnimator(LayoutTransition.DISAPPEARING, disappearing);
        transition.setDuration(200);
        // Zero start delays make the dots and the remaining children animate together instead of
        // one after another.
        transition.setStartDelay(LayoutTransition.APPEARING, 0);
        transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
        transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
        passcodeDisplay.setLayoutTransition(transition);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The flag is true unless onBackPressed has just cleared it, so any other pause ends the
        // screen with result code 1234 and an empty Intent; the flag is then set true again for
        // the next pause.
        if (lockOnResume) {
            Intent data = new Intent();
            setResult(1234, data);

            finish();
        }

        lockOnResume = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Set on every start so that the first pause after coming back is handled by onPause.
        lockOnResume = true;
    }

    /**
     * Listener for the PassCodeKeys.
     */
    class PasscodeKeyListener implements View.OnClickListener {
        @Override
        public void onClick(View keyView) {
            // The tag is the keyIndex set by addKeyButton, from 1 to 12.
            int tag = Integer.parseInt(keyView.getTag().toString());

            switch (tag) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 11:
                    // At 8 digits, further digit taps only replay the fade-in and return early,
                    // skipping updateDots, so the keypad never makes the passcode longer than 8
                    // characters.
                    if (passcode.length() >= 8) {
                        Animation anim = AnimationUtils.loadAnimation(
                                getApplicationContext(), android.R.anim.fade_in);
                        passcodeDisplay.startAnimation(anim);
                        return;
                    }

                    // Key 11 is the zero key, so its tag can't be appended directly.
                    if (tag == 11) {
                        passcode += "0";
                    } else {
                        // The tag is appended as a decimal digit; for example, tag 7 adds "7".
                        passcode += tag;
                    }
                    break;
                case 10:
                    onBackPressed();
                    break;
                case 12:
                    // Backspace on an empty passcode leaves it unchanged.
                    if (passcode.length() > 0) {
                        passcode = passcode.substring(0, passcode.length() - 1);
                    }
                    break;
            }

            // Runs after every branch except the early return, including quit, so the dot count
            // follows the passcode.
            updateDots();
        }
    }
}
