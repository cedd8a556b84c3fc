/*
 * Shows a message as a long Toast on the given context.
 */
package common.widgets;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages to the user.
 */
public class MessageHelper {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
