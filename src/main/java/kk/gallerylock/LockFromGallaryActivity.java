/*
 * Receives files shared from another app through a send or send-multiple intent, resolves each
 * shared URI to a file path, and hides the image and video files among them. Hiding means moving
 * each file into a hidden vault folder on its own storage volume and recording it in the
 * lockedfiles table. onCreate loads the already-recorded paths, fills the extension lists, sorts
 * the resolved paths into selectedImages and selectedVideos, then calls validateSelection, which
 * either asks for confirmation or explains why nothing can be locked. Confirming starts
 * FileLockTask, which does the database writes and file moves off the main thread, reports a
 * running count, then shows a toast and closes the activity.
 */
package kk.gallerylock;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import inno.calculator.vault.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import kk.commonutils.DatabaseHelper;
import kk.commonutils.DeviceInfo;
import kk.commonutils.DeviceUtils;
import kk.commonutils.FileOperations;
import kk.image.utils.MediaScanner;

/**
 * Locks selected images and videos
 */
public class LockFromGallaryActivity extends StoragePermissionActivity {

    /**
     * Created in onCreate before getLockedPaths runs, because that query reads through it.
     */
    private DatabaseHelper dbHelper;

    /**
     * Filled in onCreate; read by the confirmation dialog for the item count and first path, and
     * by FileLockTask, which moves each entry.
     */
    private ArrayList<String> selectedImages = new ArrayList<>();
    private ArrayList<String> selectedVideos = new ArrayList<>();
    /**
     * Set by getFilePath when a content URI's query result has no data column; validateSelection
     * reads it only when nothing was selected, to show the not-supported message instead of the
     * empty-selection one.
     */
    private boolean notSupported;

    /**
     * Image extensions are matched case-sensitively, so only the all-lowercase and all-uppercase
     * spellings added in onCreate match, while video extensions are lowercased before lookup.
     */
    ArrayList<String> imageExtensions = new ArrayList<>();
    ArrayList<String> videoExtensions = new ArrayList<>();

    /**
     * Distinct filepath values already stored for each type, loaded once in onCreate; FileLockTask
     * uses them only to decide whether the "From gallery" row for that type must still be
     * inserted.
     */
    private ArrayList<String> lockedImagePaths;
    private ArrayList<String> lockedVideoPaths;

    /**
     * A URI whose path names an existing file is used as is; otherwise the content resolver is
     * queried and the data column of the first row is taken. A null cursor falls back to the raw
     * URI path, and a missing column sets notSupported and returns an empty string, which neither
     * extension check accepts.
     */
    private String getFilePath(Uri uri) {
        if (new File(uri.getPath()).exists())
            return uri.getPath();
        else {
            String filePath = "";

            Cursor cursor = getContentResolver().query(uri, null, null, null,
                    null);
            if (cursor == null) {
                filePath = uri.getPath();
            } else {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                if (idx == -1 || idx >= cursor.getColumnCount()) {
                    notSupported = true;
                } else {
                    filePath = cursor.getString(idx);
                }
                cursor.close();
            }

            return filePath;
        }
    }

    /**
     * Both sides are made canonical so that ".." segments and links cannot hide a path inside the
     * data directory; the separator suffix stops a sibling such as "/data/app_x2" from matching
     * "/data/app_x". If canonicalisation fails the path is treated as inside and so is skipped.
     */
    private boolean isInAppDataDir(String path) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String canonical = new File(path).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_lock_from_gallary_activity);
        super.onCreate(savedInstanceState);

        dbHelper = new DatabaseHelper(this);

        // Loaded here, before any locking, so the task sees the rows that existed when the
        // activity opened.
        lockedImagePaths = getLockedPaths("image");
        lockedVideoPaths = getLockedPaths("video");

        imageExtensions.add("jpg");
        imageExtensions.add("JPG");
        imageExtensions.add("png");
        imageExtensions.add("PNG");
        imageExtensions.add("jpeg");
        imageExtensions.add("JPEG");

        // Video extensions are matched in lower case
        videoExtensions.add("mp4");
        videoExtensions.add("3gp");
        videoExtensions.add("flv");
        videoExtensions.add("m4v");
        videoExtensions.add("avi");
        videoExtensions.add("wmv");
        videoExtensions.add("mkv");
        videoExtensions.add("mpeg");
        videoExtensions.add("vob");
        videoExtensions.add("mov");
        videoExtensions.add("mpeg4");
        videoExtensions.add("divx");

        // Any action other than the two send actions leaves both lists empty, so validateSelection
        // ends in the empty-selection message.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String action = intent.getAction();
        try {
            if (Intent.ACTION_SEND.equals(action)) {
                Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (fileUri != null) {
                    String imagePath = getFilePath(fileUri);
                    // Paths in the app's own data directory are skipped, and a path that is
                    // neither image nor video is dropped without notice.
                    if (imagePath != null && !isInAppDataDir(imagePath)) {
                        if (isImageFile(imagePath)) {
                            selectedImages.add(imagePath);
                        } else if (isVideoFile(imagePath)) {
                            selectedVideos.add(imagePath);
                        }
                    }
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && extras.containsKey(Intent.EXTRA_STREAM)) {
                ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (fileUris != null) {
                    for (Uri fileUri : fileUris) {
                        String imagePath = getFilePath(fileUri);
                        if (imagePath != null && !isInAppDataDir(imagePath)) {
                            if (isImageFile(imagePath)) {
                                selectedImages.add(imagePath);
                            } else if (isVideoFile(imagePath)) {
                                selectedVideos.add(imagePath);
                            }

                        }
                    }
                }
            }
            validateSelection();

        } catch (Exception e) {
            // Any exception while reading the intent or resolving paths, for example a null extras
            // bundle with send-multiple, ends here in the not-supported dialog, whose button
            // closes the activity.
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.lock));
            alert.setMessage(R.string.this_gallery_not_supported_for_this);
            alert.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });
            alert.create().show();
        }
    }

    /**
     * isDestroyed exists only from API 17, so on older versions the dialog is dismissed
     * unconditionally; on newer ones it is left alone once the activity is destroyed.
     */
    private void dismissDialog(ProgressDialog dialog) {
        if (dialog != null) {
            if (!DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1) || !isDestroyed()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Runs the whole lock on a background thread; onPreExecute and onPostExecute bracket it with a
     * progress dialog, and publishProgress feeds the running count into that dialog.
     */
    class FileLockTask extends AsyncTask<Void, String, Void> {

        ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... params) {
            // One row with filepath "From gallery" and an empty filename is added per type the
            // first time that type is locked; later runs find it in lockedImagePaths and skip it.
            if (selectedImages.size() > 0) {

                if (!lockedImagePaths.contains("From gallery")) {
                    ContentValues values = new ContentValues();
                    values.put("fileid", System.currentTimeMillis() + "");
                    values.put("filepath", "From gallery");
                    values.put("filename", "");
                    values.put("thumbnailpath", "");
                    values.put("type", "image");

                    dbHelper.insertRow(values, "lockedfiles");
                }
            }

            // The counter is shared by both loops, so with 2 images and 3 videos the messages run
            // from 1 of 5 up to 5 of 5, images first. It advances even for files later skipped.
            int currentItemCount = 0;
            int totalCount = selectedImages.size() + selectedVideos.size();

            for (int i = 0; i < selectedImages.size(); i++) {

                currentItemCount++;
                publishProgress(String.format(getString(R.string.locking_items), currentItemCount, totalCount));

                String storageRoot = MediaScanner.getStorageRootFor(selectedImages.get(i),
                        LockFromGallaryActivity.this);

                // An empty storage root skips the file: no row, no move.
                if (!TextUtils.isEmpty(storageRoot)) {

                    File vaultFolder = new File(storageRoot + "/.innocalvault");
                    if (!vaultFolder.exists()) {
                        FileOperations.ensureDirectory(vaultFolder);
                    }

                    // Checked again because ensureDirectory may not have produced the folder;
                    // without it the file is left in place and unrecorded.
                    if (vaultFolder.exists()) {

                        ContentValues values = new ContentValues();

                        // The id is the clock value with the loop index appended as text: a clock
                        // of 123456 and i of 2 give "1234562".
                        String fileId = "" + System.currentTimeMillis() + i;
                        values.put("fileid", fileId);
                        values.put("filepath", "From gallery");
                        values.put("filename", new File(selectedImages.get(i)).getName());
                        values.put("thumbnailpath", "");
                        values.put("type", "image");

                        // The row is inserted before the move; the vault copy is named by fileId
                        // alone, so the original name survives only in the filename column.
                        dbHelper.insertRow(values, "lockedfiles");

                        FileOperations.moveFile(selectedImages.get(i), storageRoot + "/.innocalvault/" + fileId);

                        // After the move the old path is dropped from the media store so gallery
                        // apps stop listing it.
                        DeviceInfo.removeFromGallery(LockFromGallaryActivity.this, DeviceInfo.resolveMedia(selectedImages.get(i)));

                    }

                }
            }

            // Same one-time "From gallery" row as for images, but keyed on lockedVideoPaths and
            // with type "video".
            if (selectedVideos.size() > 0) {

                if (!lockedVideoPaths.contains("From gallery")) {
                    ContentValues values = new ContentValues();
                    values.put("fileid", System.currentTimeMillis() + "");
                    values.put("filepath", "From gallery");
                    values.put("filename", "");
                    values.put("thumbnailpath", "");
                    values.put("type", "video");

                    dbHelper.insertRow(values, "lockedfiles");
                }
            }

            // Same steps as the image loop, with the video index restarting at zero while the
            // shared counter keeps rising.
            for (int i = 0; i < selectedVideos.size(); i++) {

                currentItemCount++;
                publishProgress(String.format(getString(R.string.locking_items), currentItemCount, totalCount));

                String storageRoot = MediaScanner.getStorageRootFor(selectedVideos.get(i),
                        LockFromGallaryActivity.this);

                if (!TextUtils.isEmpty(storageRoot)) {
                    File vaultFolder = new File(storageRoot + "/.innocalvault");
                    if (!vaultFolder.exists()) {
                        FileOperations.ensureDirectory(vaultFolder);
                    }

                    if (vaultFolder.exists()) {
                        ContentValues values = new ContentValues();

                        String fileId = "" + System.currentTimeMillis() + i;
                        values.put("fileid", fileId);
                        values.put("filepath", "From gallery");
                        values.put("filename", new File(selectedVideos.get(i)).getName());
                        values.put("thumbnailpath", "");
                        values.put("type", "video");
                        // Only video rows carry duration and a formatted size, both read from the
                        // file before it is moved.
                        values.put("duration", DeviceInfo.getVideoDuration(selectedVideos.get(i)));
                        values.put("filesize", DeviceInfo.formatFileSize(new File(selectedVideos.get(i)).length()));

                        dbHelper.insertRow(values, "lockedfiles");

                        FileOperations.moveFile(selectedVideos.get(i), storageRoot + "/.innocalvault/" + fileId);

                        DeviceInfo.removeFromGallery(LockFromGallaryActivity.this, DeviceInfo.resolveMedia(selectedVideos.get(i)));

                    }
                }
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before doInBackground starts; onProgressUpdate later
            // replaces its message.
            progressDialog = ProgressDialog.show(LockFromGallaryActivity.this, null, getString(R.string.loading));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs after every item has been handled: the dialog is closed, the success toast
            // shown and the activity finished.
            super.onPostExecute(aVoid);
            dismissDialog(progressDialog);

            Toast.makeText(LockFromGallaryActivity.this,
                    getString(R.string.successfully_locked), Toast.LENGTH_LONG)
                    .show();

            finish();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // The first published value is the formatted "n of total" text built in
            // doInBackground.
            if (progressDialog != null) {
                progressDialog.setMessage(values[0]);
            }
        }
    }

    /**
     * Not cancelable, so only the two buttons close it; cancel finishes the activity, lock starts
     * the task.
     */
    private void showLockConfirmDialog() {
        String message = String.format(getString(R.string.you_are_selected_file_do_you_want_to_lock), (selectedImages.size() + selectedVideos.size()));
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.lock));
        alert.setCancelable(false);
        alert.setMessage(message);
        alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();

            }
        });
        alert.setPositiveButton(getString(R.string.lock), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Only the first selected path, image before video, is passed to the inherited
                // check; when that check returns true the task is not started from this click.
                String path = "";
                if (selectedImages.size() > 0) {
                    path = selectedImages.get(0);
                } else if (selectedVideos.size() > 0) {
                    path = selectedVideos.get(0);
                }
                if (uriRequiresSdCardPermission(path)) {
                    return;
                }
                new FileLockTask().execute();
            }
        });
        alert.create().show();
    }

    /**
     * Returns the distinct file paths of locked files of the given type
     */
    private ArrayList<String> getLockedPaths(String type) {
        // The list starts empty and stays empty when the table has no rows of this type or the
        // query fails.
        ArrayList<String> lockedPaths = new ArrayList<>();
        SQLiteDatabase db = dbHelper.dbHelper.getReadableDatabase();
        try {
            Cursor c = db.rawQuery("select distinct filepath from lockedfiles where type=?", new String[]{type});
            // The count check keeps the do-while from reading an empty cursor, since the loop body
            // runs once before moveToNext is tested.
            if (c.getCount() > 0) {
                c.moveToFirst();
                do {
                    lockedPaths.add(c.getString(0));
                } while (c.moveToNext());
            }
            c.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("DB Error", e.toString());
        }

        return lockedPaths;
    }


    /**
     * @return true if the path has one of the image extensions
     */
    private boolean isImageFile(String path) {
        // The extension is the text after the last dot: "a.b.JPG" yields "JPG" and matches, while
        // "photo.Jpg" yields "Jpg" and does not.
        boolean isImageFile = false;

        if (!path.contains(".")) {
            isImageFile = false;
        } else {
            String extension = path.substring(path.lastIndexOf(".") + 1,
                    path.length());

            if (imageExtensions.contains(extension)) {

                isImageFile = true;

            } else {
                isImageFile = false;
            }
        }

        return isImageFile;

    }

    /**
     * @return true if the path has one of the video extensions
     */
    private boolean isVideoFile(String path) {
        // Lowercasing the extension lets "clip.MP4" match "mp4"; a path with no dot is never a
        // video.
        boolean isVideoFile = false;

        if (!path.contains(".")) {
            isVideoFile = false;
        } else {
            String extension = path.substring(path.lastIndexOf(".") + 1,
                    path.length());
            if (videoExtensions.contains(extension.toLowerCase())) {

                isVideoFile = true;
            } else {
                isVideoFile = false;
            }

        }

        return isVideoFile;

    }

    /**
     * validate selected files
     */
    public void validateSelection() {
        // Any selected file leads to confirmation; otherwise notSupported picks between the two
        // dialogs, and both finish the activity on OK.
        if (selectedImages.size() > 0 || selectedVideos.size() > 0) {
            showLockConfirmDialog();
        } else {
            if (notSupported) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getString(R.string.lock));
                alert.setMessage(R.string.this_gallery_not_supported_for_this);
                alert.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });
                alert.create().show();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle(getString(R.string.lock));
                alert.setMessage(R.string.there_are_no_image_file_selected);
                alert.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                });
                alert.create().show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

}
