/*
 * Finds the mount points of external storage volumes, checks which accept new files, and asks the
 * user for access to a storage tree. getStorageRoots first derives roots from the app's per-volume
 * external files directories and caches that result in a static set. When that finds at most one
 * root, it falls back to scanning environment variables and /storage. refreshStorageRoots runs
 * that lookup on a background thread and records in the given preferences a root where a test file
 * cannot be created. showSdCardAccessDialog explains the request and then launches the system tree
 * picker.
 */
package kk.commonutils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.orhanobut.logger.Logger;

import common.dialog.DialogHelper;

import inno.calculator.vault.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Pattern;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

public class StorageUtils {
    /**
     * Set by the first getStorageRoots call and never cleared, so later calls skip detection even
     * if volumes change.
     */
    private static HashSet<String> storageRootCache = null;
    /**
     * Request code passed with the tree picker; the activity receives it again in
     * onActivityResult.
     */
    private static final int REQ_CODE_OPEN_DOCUMENT_TREE = 42;

    public static String getExternalStorageRoot() {
        return Environment.getExternalStorageDirectory().toString();

    }

    /**
     * Returns the cached set if present. Otherwise it caches the first method's result; if that
     * has at most one root and the fallback has two or more, it returns the fallback for this call
     * only. The cache keeps the first result, so the next call returns that instead. Example: a
     * first result of {/storage/emulated/0} and a fallback of {/storage/emulated/0, /storage/card}
     * return two roots now and one root later.
     */
    public static HashSet<String> getStorageRoots(Context context) {

        if (storageRootCache != null)
            return storageRootCache;

        storageRootCache = getExternalFilesRoots(context);
        Logger.i("1st method:: " + storageRootCache.toString());

        if (storageRootCache.size() <= 1) {

            HashSet<String> fallbackRoots = getFallbackStorageRoots();
            Logger.i("2nd method:: " + fallbackRoots.toString());

            if (fallbackRoots.size() > 1)
                return fallbackRoots;

        }

        Logger.i("3rd :: " + storageRootCache.toString());


        return storageRootCache;
    }

    /**
     * Builds the dialog with a custom view and no title. Continue opens the system tree picker
     * and, if no activity handles that intent, shows a message dialog instead; Cancel just
     * dismisses.
     */
    public static void showSdCardAccessDialog(final Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.continue_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {

                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    activity.startActivityForResult(intent, REQ_CODE_OPEN_DOCUMENT_TREE);
                } catch (ActivityNotFoundException exception) {
                    DialogHelper.showMessageDialog(activity, "Sorry", "Some problem are there, It happens in only" +
                            " few devices, We will fix this issue as soon as possible.", "Understood");
                }


            }
        }).setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.sdcard_access_layout, null);
        dialog.setView(dialogView);
        // Must come before show, since window features cannot be requested once the dialog's
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                ImageView dialogImageView = (ImageView) dialog.findViewById(R.id.goProDialogImage);
                Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sd_card_permission);
                float width = dialogImageView.getWidth();
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams
                        (Math.round(width), Math.round((width * bitmap.getHeight()) / bitmap.getWidth()));
                dialogImageView.setLayoutParams(param);
            }
        });
        dialog.show();
    }

    /**
     * Does nothing below KitKat. Otherwise, on a new thread, it sleeps one second, clears
     * storage_test_root, then writes under that key each root that fails isWritable. Each write
     * replaces the last, and HashSet order is unspecified, so with several such roots any one may
     * remain. When every root is writable, the key stays absent.
     */
    public static void refreshStorageRoots(final Context context, final SharedPreferences preferences) {

        if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1 * 1000);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    HashSet<String> storageRoots = getStorageRoots(context);

                    // commit writes synchronously; this runs on the worker thread, not the UI
                    // thread.
                    preferences.edit().remove("storage_test_root").commit();
                    Logger.i("writable false old deleted");
                    for (String externalStorageRoot : storageRoots) {

                        if (!isWritable(externalStorageRoot)) {

                            // remember the storage root that is not writable
                            preferences.edit().putString("storage_test_root", externalStorageRoot).commit();
                            Logger.i("writable false :: " + externalStorageRoot);
                        }

                    }
                }
            }.start();

        }

    }

    /**
     * True only if a temporary file can be created and opened for writing in the root and still
     * exists afterwards. Any exception, such as a missing directory or no permission, gives false.
     * createTempFile with a null suffix uses .tmp.
     */
    public static boolean isWritable(String storageRoot) {
        // Creates and deletes a new temporary file in the root, so no existing file is touched.
        File file = null;
        FileOutputStream outputStream = null;
        try {
            file = File.createTempFile("test", null, new File(storageRoot));
            outputStream = new FileOutputStream(file);
        } catch (Exception e) {
            return false;
        }
        try {
            outputStream.close();
        } catch (Exception ignored) {
        }
        if (file.exists()) {

            Logger.i("file.exists() :: " + file.getAbsolutePath());
            file.delete();
            return true;
        } else {
            Logger.i("file.exists()-false :: " + file.getAbsolutePath());
            return false;
        }
    }

    private static final Pattern SLASH_PATTERN = Pattern.compile("/");

    /**
     * Builds candidate roots from environment variables and the /storage listing, then keeps only
     * directories that can be listed and are not empty.
     */
    private static HashSet<String> findStorageVolumes() {
        HashSet<String> roots = new HashSet<String>();

        String primaryStoragePath = System.getenv("EXTERNAL_STORAGE");

        String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        String emulatedTarget = System.getenv("EMULATED_STORAGE_TARGET");

        // Without EMULATED_STORAGE_TARGET, the primary root is EXTERNAL_STORAGE or, when that is
        // unset, /storage/sdcard0.
        if (TextUtils.isEmpty(emulatedTarget)) {
            if (TextUtils.isEmpty(primaryStoragePath))
                primaryStoragePath = "/storage/sdcard0";


            roots.add(primaryStoragePath);

        } else {
            String userId = "";
            // Takes a user id from the last segment of the external storage path when that segment
            // is numeric. Example: /storage/emulated/0 has last segment 0, so the root becomes
            // EMULATED_STORAGE_TARGET/0; a non-numeric last segment leaves the bare target.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                String externalStoragePath = Environment
                        .getExternalStorageDirectory().getAbsolutePath();
                String[] folders = SLASH_PATTERN.split(externalStoragePath);
                String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                } catch (NumberFormatException ignored) {
                }
                userId = isDigit ? lastFolder : "";
            }

            if (TextUtils.isEmpty(userId)) {

                roots.add(emulatedTarget);

            } else {
                roots.add(emulatedTarget + File.separator + userId);
            }
        }
        File storage = new File("/storage");
        if (storage.exists()) {
            String[] list = storage.list();
            if (list != null) {
                for (String fn : list) {

                    // Skips entries whose name contains emulated or equals sdcard0 in any letter
                    // case.
                    if (!fn.contains("emulated") && !fn.equalsIgnoreCase("sdcard0")) {
                        String storagePath = storage.toString() + "/" + fn;

                        roots.add(storagePath);

                    }
                }
            }
        }

        if (!TextUtils.isEmpty(secondaryStorage)) {

            // SECONDARY_STORAGE may hold several paths joined by the path separator, which is a
            // colon on Android.
            Collections.addAll(roots, secondaryStorage
                    .split(File.pathSeparator));
        }
        // drop roots that are missing or empty
        for (String tempPath : new ArrayList<String>(roots)) {
            File tempFile = new File(tempPath);
            if (tempFile.list() == null
                    || tempFile.list().length <= 0)
                roots.remove(tempPath);
        }
        return roots;
    }

    private static HashSet<String> getExternalFilesRoots(Context context) {
        HashSet<String> storageRoots = new HashSet<String>();

        // Returns one entry per volume, with null where a volume is unavailable. The external
        // subfolder name does not affect the result because the path is cut before /Android/data.
        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, "external");
        for (File externalFileDir : externalFilesDirs) {
            if (externalFileDir == null) {
                continue;
            }
            // Example: /storage/emulated/0/Android/data/<package>/files/external is cut to
            // /storage/emulated/0; a path without /Android/data is logged and skipped.
            int index = externalFileDir.getAbsolutePath().lastIndexOf("/Android/data");
            if (index < 0) {
                Log.w("asd", "Unexpected external file dir: " + externalFileDir.getAbsolutePath());
            } else {
                String storageRoot = externalFileDir.getAbsolutePath().substring(0, index);
                storageRoots.add(storageRoot);

            }
        }


        return storageRoots;
    }

    private static HashSet<String> getFallbackStorageRoots() {
        return findStorageVolumes();

    }
}
