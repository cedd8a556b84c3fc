/*
 * Reads storage-test settings from the private SharedPreferences file named kk. The file is opened
 * lazily through the application instance and kept in a static field.
 */
package kk.commonutils;

import android.content.Context;
import android.content.SharedPreferences;

import kk.gallerylock.MyApplication;

public class StoragePreferences {

    private static SharedPreferences preferences;

    public static String getStorageTestRoot() {
        // Each getter repeats this lazy initialisation, so any of them can be called first.
        if (preferences == null) {
            preferences = MyApplication.getInstance().getSharedPreferences("kk", Context.MODE_PRIVATE);
        }
        return preferences.getString("storage_test_root", "");
    }

    public static String getStorageTestExternalUri() {
        if (preferences == null) {
            preferences = MyApplication.getInstance().getSharedPreferences("kk", Context.MODE_PRIVATE);
        }

        return preferences.getString("storage_test_external_uri", "");
    }

    public static boolean hasExternalStoragePermission() {
        if (preferences == null) {
            preferences = MyApplication.getInstance().getSharedPreferences("kk", Context.MODE_PRIVATE);
        }

        return preferences.getBoolean("storage_test_external_storage_permission", false);
    }

    /**
     * Uses contains, so a stored empty string still counts, while getStorageTestRoot cannot tell
     * an empty value from its absent-key default.
     */
    public static boolean hasStorageTestRoot() {
        if (preferences == null) {
            preferences = MyApplication.getInstance().getSharedPreferences("kk", Context.MODE_PRIVATE);
        }

        return preferences.contains("storage_test_root");

    }

}
