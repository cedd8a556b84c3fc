/*
 * Loads the app font from the assets once and hands it out; before loadTypeface runs, or if the
 * asset fails to load, callers get Typeface.DEFAULT.
 */
package kk.commonutils;

import android.content.Context;
import android.graphics.Typeface;

/** The app font, loaded once from the assets when the application starts. */
public class FontUtils {

    private static final String FONT_PATH = "fonts/DejaVuSans.ttf";

    private static Typeface typeface;

    public static void loadTypeface(Context context) {
        // Later calls keep the first result, the fallback included.
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), FONT_PATH);
            } catch (RuntimeException e) {
                typeface = Typeface.DEFAULT;
            }
        }
    }

    public static Typeface getTypeface() {
        return typeface != null ? typeface : Typeface.DEFAULT;
    }
}
