/*
 * Maps the theme number stored under current_theme in the given preferences to a style, a top bar
 * colour resource or a normalised number, and stores lock-screen background choices. Numbers 1 to
 * 12 are recognised. getCurrentThemeNumber and getTopbarColorRes treat anything else as theme 1,
 * while applyTheme leaves the activity's theme unchanged. Lock-screen settings are a type ordinal
 * plus either a drawable id or a file path, and isThemeImageId checks a drawable id against the
 * built-in image list.
 */
package kk.commonutils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.TypedValue;

import inno.calculator.vault.R;

import java.util.ArrayList;

public class ThemeUtils {

    /**
     * Returns the stored number when it is 1 to 12 and 1 otherwise, including when the key is
     * absent; for example, 15 gives 1.
     */
    public static int getCurrentThemeNumber(Activity activity, SharedPreferences preferences) {
        if (preferences.getInt("current_theme", 1) == 1)
            return 1;
        else if (preferences.getInt("current_theme", 1) == 2)
            return 2;
        else if (preferences.getInt("current_theme", 1) == 3)
            return 3;
        else if (preferences.getInt("current_theme", 1) == 4)
            return 4;
        else if (preferences.getInt("current_theme", 1) == 5)
            return 5;
        else if (preferences.getInt("current_theme", 1) == 6)
            return 6;
        else if (preferences.getInt("current_theme", 1) == 7)
            return 7;
        else if (preferences.getInt("current_theme", 1) == 8)
            return 8;
        else if (preferences.getInt("current_theme", 1) == 9)
            return 9;
        else if (preferences.getInt("current_theme", 1) == 10)
            return 10;
        else if (preferences.getInt("current_theme", 1) == 11)
            return 11;
        else if (preferences.getInt("current_theme", 1) == 12)
            return 12;
        else return 1;


    }

    public static int getPrimaryColor(Context context) {
        TypedValue typedValue = new TypedValue();

        // A fresh TypedValue has data 0, so 0 is passed as the style id. getColor returns 0 when
        // colorPrimary has no value, and recycle must follow because TypedArrays are pooled.
        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{R.attr
                .colorPrimary});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;

    }

    /**
     * Uses the same 1 to 12 mapping as getCurrentThemeNumber; out-of-range values get
     * topbar_color1.
     */
    public static int getTopbarColorRes(SharedPreferences preferences) {
        if (preferences.getInt("current_theme", 1) == 1)
            return R.color.topbar_color1;
        else if (preferences.getInt("current_theme", 1) == 2)
            return R.color.topbar_color2;
        else if (preferences.getInt("current_theme", 1) == 3)
            return R.color.topbar_color3;
        else if (preferences.getInt("current_theme", 1) == 4)
            return R.color.topbar_color4;
        else if (preferences.getInt("current_theme", 1) == 5)
            return R.color.topbar_color5;
        else if (preferences.getInt("current_theme", 1) == 6)
            return R.color.topbar_color6;
        else if (preferences.getInt("current_theme", 1) == 7)
            return R.color.topbar_color7;
        else if (preferences.getInt("current_theme", 1) == 8)
            return R.color.topbar_color8;
        else if (preferences.getInt("current_theme", 1) == 9)
            return R.color.topbar_color9;
        else if (preferences.getInt("current_theme", 1) == 10)
            return R.color.topbar_color10;
        else if (preferences.getInt("current_theme", 1) == 11)
            return R.color.topbar_color11;
        else if (preferences.getInt("current_theme", 1) == 12)
            return R.color.topbar_color12;
        else return R.color.topbar_color1;

    }

    public static void setCurrentTheme(Activity activity, SharedPreferences preferences, int currentThemeNum) {
        // commit writes synchronously, so the readers here see the new number on their next call.
        // An activity that already applied its theme keeps its style until it is recreated.
        preferences.edit().putInt("current_theme", currentThemeNum).commit();
    }

    /**
     * Stores the enum ordinal, so reordering LockScreenThemeType changes the meaning of saved
     * values. Only one of the resource id or the path is written, and the other key keeps whatever
     * it held before.
     */
    public static void saveLockScreenTheme(SharedPreferences preferences,
                                           LockScreenThemeType preDefinedThemes, int imageId,
                                           String storageFilePath) {
        preferences.edit().putInt("lock_screen_theme_type", preDefinedThemes.ordinal()).commit();
        if (preDefinedThemes == LockScreenThemeType.PRE_DEFINED)
            preferences.edit().putInt("lock_screen_theme_resource_id", imageId).commit();
        else
            preferences.edit().putString("lock_screen_theme_path", storageFilePath).commit();

    }

    /**
     * Autoboxes id and compares it by value against the built-in list. Ids outside that list,
     * including the -1 written by clearLockScreenTheme, give false.
     */
    public static boolean isThemeImageId(int id) {

        return themeImageIds.contains(id);
    }

    /**
     * setTheme affects only views inflated afterwards, so this must run before the activity sets
     * its content view. A value outside 1 to 12 returns early without changing the theme.
     */
    public static void applyTheme(Activity activity, SharedPreferences preferences) {
        int currentTheme;
        if (preferences.getInt("current_theme", 1) == 1) {
            currentTheme = R.style.theme1;
        } else if (preferences.getInt("current_theme", 1) == 2) {
            currentTheme = R.style.theme2;
        } else if (preferences.getInt("current_theme", 1) == 3) {
            currentTheme = R.style.theme3;
        } else if (preferences.getInt("current_theme", 1) == 4) {
            currentTheme = R.style.theme4;
        } else if (preferences.getInt("current_theme", 1) == 5) {
            currentTheme = R.style.theme5;
        } else if (preferences.getInt("current_theme", 1) == 6) {
            currentTheme = R.style.theme6;
        } else if (preferences.getInt("current_theme", 1) == 7) {
            currentTheme = R.style.theme7;
        } else if (preferences.getInt("current_theme", 1) == 8) {
            currentTheme = R.style.theme8;
        } else if (preferences.getInt("current_theme", 1) == 9) {
            currentTheme = R.style.theme9;
        } else if (preferences.getInt("current_theme", 1) == 10) {
            currentTheme = R.style.theme10;
        } else if (preferences.getInt("current_theme", 1) == 11) {
            currentTheme = R.style.theme11;
        } else if (preferences.getInt("current_theme", 1) == 12) {
            currentTheme = R.style.theme12;
        } else {
            return;
        }
        activity.setTheme(currentTheme);


    }

    /**
     * -1 matches no ordinal, so the stored type reads as neither PRE_DEFINED nor USER_DEFINED. The
     * three separate commits each write synchronously.
     */
    public static void clearLockScreenTheme(SharedPreferences preferences) {

        preferences.edit().putInt("lock_screen_theme_type", -1).commit();
        preferences.edit().putInt("lock_screen_theme_resource_id", -1).commit();
        preferences.edit().putString("lock_screen_theme_path", "").commit();


    }

    public enum LockScreenThemeType {
        PRE_DEFINED,
        USER_DEFINED;
    }

    /**
     * Double-brace initialisation creates an anonymous ArrayList subclass, filled once at class
     * load with eleven drawable ids.
     */
    private static ArrayList<Integer> themeImageIds = new ArrayList<Integer>() {{
        add(R.drawable.img_1);
        add(R.drawable.img_2);
        add(R.drawable.img_3);
        add(R.drawable.img_4);
        add(R.drawable.img_5);
        add(R.drawable.img_6);
        add(R.drawable.img_7);
        add(R.drawable.img_8);
        add(R.drawable.img_9);
        add(R.drawable.img_10);
        add(R.drawable.img_11);
    }};
}
