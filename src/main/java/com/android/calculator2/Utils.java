package com.android.calculator2;

import android.os.Build;

public class Utils {

    /** True on Android 5.0 (API 21) and later: the callers then start the Lollipop calculator. */
    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
}
