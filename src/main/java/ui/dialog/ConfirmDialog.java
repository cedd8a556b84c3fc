/*
 * Shows a title-less, cancelable dialog from a fixed layout, sizes its root to 90% of screen
 * width, and on a button tap dismisses itself and notifies the supplied listener.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import inno.calculator.vault.R;

public class ConfirmDialog extends Dialog {

    public ConfirmDialog(Context context, ConfirmDialogListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setContentView(R.layout.dialog_intruder_selfie_permission);

        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.parent_layout);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        // Screen width minus a tenth, e.g. 1080 px gives 1080 - 108 = 972 px; the width is set on
        // the existing params object.
        int layoutWidth = screenWidth - screenWidth / 10;
        ViewGroup.LayoutParams parentLayoutParams = parentLayout.getLayoutParams();
        parentLayoutParams.width = layoutWidth;

        TextView gotItBtn = (TextView) findViewById(R.id.got_it_button);
        gotItBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal comes first, so the listener runs with the dialog already closing;
                // closing with back or an outside touch never calls the listener.
                dismiss();
                listener.onConfirm();
            }
        });
    }

    public interface ConfirmDialogListener {
        void onConfirm();
    }
}
