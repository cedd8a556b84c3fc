/*
 * Shows AlertDialogs built on the given activity: a message dialog with one button that only
 * dismisses it, and a confirm dialog whose positive button calls the caller's listener.
 */
package common.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Message and confirm dialogs.
 */
public class DialogHelper {

    public interface OnPositiveClickListener {
        void onClick();
    }

    public static void showMessageDialog(Activity activity, String title, String message, String buttonText) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, null)
                .show();
    }

    public static void showConfirmDialog(Activity activity, String title, String message, String positiveText,
                                         String negativeText, final OnPositiveClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is called without a null check, so the confirm dialog needs
                        // one; the negative button only dismisses the dialog.
                        listener.onClick();
                    }
                })
                .setNegativeButton(negativeText, null)
                .show();
    }
}
