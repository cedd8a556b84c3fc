/*
 * Shows a cancelable notice dialog when more than 30 days have passed since the stored time, or
 * whenever needShow is true, using a timestamp in SharedPreferences under
 * prevent_loss_dialog_show_time. On the first construction the key is absent, so the current time
 * is stored and the 30-day wait starts then. Once shown, a button tap or any dismissal rewrites
 * the timestamp to now, restarting the wait. The whole decision and the call to show happen inside
 * the constructor.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;

import inno.calculator.vault.R;

public class RateDialog extends Dialog {

    public RateDialog(Context context, final SharedPreferences prefs, boolean needShow) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        long last = prefs.getLong("prevent_loss_dialog_show_time", 0);
        long shownTime;
        // A stored 0 means no time was ever recorded; the else branch rereads the same key and
        // gets the same value as last.
        if (last == 0) {
            shownTime = System.currentTimeMillis();
            prefs.edit().putLong("prevent_loss_dialog_show_time", shownTime).apply();
        } else {
            shownTime = prefs.getLong("prevent_loss_dialog_show_time", 0);
        }
        long currentTime = System.currentTimeMillis();
        Logger.i(currentTime + ", " + shownTime);
        long dif = currentTime - shownTime;
        Logger.i(dif + "");

        // 30 days between two showings
        long interlude = 30 * 86400000L;
        Logger.i(interlude + "");

        // Strictly greater, so at exactly 30 days nothing is shown; when this fails the dialog is
        // built with no content view and never shown.
        if ((dif > interlude) || needShow) {
            Logger.i("true");
            setCancelable(true);
            setContentView(R.layout.dialog_prevent_loss_of_files);

            LinearLayout parentLayout = (LinearLayout) findViewById(R.id.parent_layout);
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            int layoutWidth = screenWidth - screenWidth / 10;
            ViewGroup.LayoutParams parentLayoutParams = parentLayout.getLayoutParams();
            parentLayoutParams.width = layoutWidth;

            TextView gotItBtn = (TextView) findViewById(R.id.got_it_button);
            gotItBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The dismiss listener below writes the time as well, so a button tap stores
                    // it twice.
                    prefs.edit().putLong("prevent_loss_dialog_show_time", System.currentTimeMillis()).apply();
                    Logger.i("onClick");
                    dismiss();
                }
            });

            // Cancelling with back or an outside touch also ends in dismissal, so every way of
            // closing restarts the 30-day wait.
            setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    prefs.edit().putLong("prevent_loss_dialog_show_time", System.currentTimeMillis()).apply();
                }
            });
            show();
        }
    }
}
