/*
 * Shows the forgot-passcode screen with a banner ad and, when a send is allowed, an OK button that
 * starts PasswordRecoveryTask with the shared preferences and the passcode passed in the
 * "password" extra. A recovery mail counts as recent when the "last_mail_sent" preference holds a
 * millisecond time less than ten minutes old; in that case the screen only reports that it was
 * already sent and hides OK.
 */
package kk.gallerylock;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import common.widgets.MessageHelper;

import inno.calculator.vault.R;

import kk.commonutils.AdUtils;
import kk.commonutils.DeviceInfo;
import kk.commonutils.FontUtils;
import kk.commonutils.ThemeUtils;

public class PasswordRecoverySendActivity extends BaseActivity {

    private TextView messageText, titleText;
    private Button okButton;
    private RelativeLayout adContainer;

    private String recoveryPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this, preferences);

        setContentView(R.layout.password_recovery_send_activity);

        titleText = (TextView) findViewById(R.id.text_title);
        messageText = (TextView) findViewById(R.id.text_msg);
        okButton = (Button) findViewById(R.id.ok_button);
        adContainer = (RelativeLayout) findViewById(R.id.adContainer);

        recoveryPassword = getIntent().getStringExtra("password");

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The banner is the screen width divided by 1.1; for 1080 px that is 981 px.
        int bannerSize = (int) ((float) displayMetrics.widthPixels / (float) 1.1);
        AdUtils.loadBannerAd(this, adContainer, bannerSize);

        messageText.setTypeface(FontUtils.getTypeface());
        titleText.setTypeface(FontUtils.getTypeface());
        okButton.setTypeface(FontUtils.getTypeface());

        // The preference holds a millisecond timestamp as a string, and an empty value means no
        // send is recorded.
        String lastMailSent = preferences.getString("last_mail_sent", "");
        if (lastMailSent.length() > 0) {
            long elapsedMillis = System.currentTimeMillis() - Long.parseLong(preferences
                    .getString("last_mail_sent", ""));
            Logger.i("different :: " + elapsedMillis);
            // 1000 * 60 * 10 is 600000 ms; for example, a send 5 minutes ago gives 300000 and
            // hides the button.
            if (elapsedMillis < 1000 * 60 * 10) {
                messageText.setText(R.string.your_pin_has_been_sent_already);
                okButton.setVisibility(View.GONE);
            } else {
                messageText.setText(getString(R.string.forgot_password_string));
                okButton.setVisibility(View.VISIBLE);
            }
        } else {
            messageText.setText(getString(R.string.forgot_password_string));
            okButton.setVisibility(View.VISIBLE);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a connection the task is not started and only a message is shown.
                if (DeviceInfo.isNetworkAvailable(PasswordRecoverySendActivity.this)) {
                    new PasswordRecoveryTask(PasswordRecoverySendActivity.this, preferences, recoveryPassword)
                            .execute();
                } else {
                    MessageHelper.show(PasswordRecoverySendActivity.this,
                            getString(R.string.no_internet_connection));
                }
            }
        });
    }

}
