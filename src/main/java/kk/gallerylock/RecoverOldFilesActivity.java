/*
 * Finds files in a ".innocalvault" folder on each storage root that the lockedfiles and trashtable
 * tables do not list, and adds each one back to lockedfiles under the "Recovered Files" label as
 * an image or a video. The Restore button starts a FileRecoveryTask. Its background scan writes
 * recoveredCount, lastPath and error, and its UI callbacks read them to show progress, the final
 * count and a thumbnail of the last file found. The button's tag carries the screen state: 1
 * starts the scan, and 2, set when the task ends, closes the screen. A pause finishes the screen
 * with result code 1234 unless the toolbar home action cleared lockOnResume first.
 */
package kk.gallerylock;

import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.orhanobut.logger.Logger;

import inno.calculator.vault.R;

import java.io.File;
import java.util.ArrayList;

import kk.commonutils.DatabaseHelper;
import kk.commonutils.DeviceInfo;
import kk.commonutils.DeviceUtils;
import kk.commonutils.FontUtils;
import kk.commonutils.StorageUtils;
import kk.commonutils.ThemeUtils;

public class RecoverOldFilesActivity extends BaseActivity {

    private ImageView loadingImage;
    private TextView albumTitle, messageText, restoreButton, topbarTitle;
    /**
     * Count of files inserted during the scan; it is written on the background thread and shown by
     * the progress and completion callbacks.
     */
    private int recoveredCount;
    /**
     * Absolute path of the most recently recovered file, which is loaded as the thumbnail when the
     * scan ends.
     */
    private String lastPath;
    /** What stopped the recovery scan, or null when it ran through. */
    private Exception error;
    private DatabaseHelper dbHelper;
    private int screenType;
    private DisplayMetrics displayMetrics;
    /**
     * thumbnailSize is the edge length of the final thumbnail in pixels; padding is derived from
     * it in computeThumbnailSize.
     */
    private int thumbnailSize, padding;

    public RecoverOldFilesActivity() {
        recoveredCount = 0;
        lastPath = "";
    }

    /**
     * Returns true when BitmapFactory can read image dimensions from the file; any other file, and
     * any exception, gives false, and the scan then files it as a video.
     */
    private boolean isImageFile(String filePath) {
        BitmapFactory.Options options;
        try {
            options = new BitmapFactory.Options();
            // Decoding bounds only reads the header, so large files are checked without loading
            // their pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            // bounds stay -1 when the file can't be decoded as an image
            if (options.outWidth != -1 && options.outHeight != -1) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private void computeThumbnailSize() {
        // The base size is a fraction of the screen width chosen by DPI category and orientation;
        // a category other than 1–3 leaves thumbnailSize unchanged.
        screenType = DeviceInfo.getDpiScale(this);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        if (DeviceUtils.isLandscape()) {
            switch (screenType) {
                case 1:
                    thumbnailSize = displayMetrics.widthPixels / 3;
                    break;
                case 2:
                    thumbnailSize = displayMetrics.widthPixels / 4;
                    break;
                case 3:
                    thumbnailSize = displayMetrics.widthPixels / 4;
                    break;
            }
        } else {
            switch (screenType) {
                case 1:
                    thumbnailSize = displayMetrics.widthPixels / 2;
                    break;
                case 2:
                    thumbnailSize = displayMetrics.widthPixels / 3;
                    break;
                case 3:
                    thumbnailSize = displayMetrics.widthPixels / 3;
                    break;
            }
        }
        // Example: portrait category 1 at 1080 px gives 540, padding 540 / 6 = 90, and a final
        // size of 540 - 90 / 3 = 510 px.
        padding = (int) (thumbnailSize / (float) 6);
        thumbnailSize = thumbnailSize - (padding / 3);
    }

    public void startRecovery() {
        // A new task is created on each call because an AsyncTask instance can be executed only
        // once.
        new FileRecoveryTask().execute();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this, preferences);

        setContentView(R.layout.recover_old_files_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);

        topbarTitle = (TextView) findViewById(R.id.topbar_title);
        topbarTitle.setTypeface(FontUtils.getTypeface());
        ActionBar actionBar = getSupportActionBar();
        configureActionBar(actionBar);
        topbarTitle.setText(getString(R.string.recover_files));

        loadingImage = (ImageView) findViewById(R.id.loading_img);
        albumTitle = (TextView) findViewById(R.id.album_title);
        messageText = (TextView) findViewById(R.id.text_msg);
        restoreButton = (TextView) findViewById(R.id.restore_click);

        messageText.setTypeface(FontUtils.getTypeface());
        restoreButton.setTypeface(FontUtils.getTypeface());

        dbHelper = new DatabaseHelper(this);

        recoveredCount = 0;

        albumTitle.setVisibility(View.INVISIBLE);
        loadingImage.setImageResource(R.drawable.ic_recover_loading);
        messageText.setText("Files are missing? No worries.\nJust tap the 'Restore' button to recover\nyour missing files from your phone.");

        // Tag 1 means the scan has not run yet; onPostExecute switches it to 2, so the same button
        // then closes the screen.
        restoreButton.setTag(1);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int tag = Integer.parseInt(v.getTag().toString());
                if (tag == 1) {
                    startRecovery();
                } else {
                    finish();
                }
            }
        });

        computeThumbnailSize();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Clearing lockOnResume keeps the pause caused by leaving through the toolbar from
                // setting result 1234.
                lockOnResume = false;
                onBackPressed();
                break;
        }

        // Every menu item is reported as handled.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unless the home action cleared the flag, a pause ends the screen with result code 1234
        // and an empty Intent; the flag is set again afterwards, and onStart sets it as well.
        if (lockOnResume) {
            Intent data = new Intent();
            setResult(1234, data);
            finish();
        }

        lockOnResume = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        lockOnResume = true;
    }

    class FileRecoveryTask extends AsyncTask<Void, String, Void> {

        /**
         * Runs on the background thread once for each new file. The row keys the file by its bare
         * name as fileid and builds the display name by appending ".jpg" or ".mp4"; so "abc" found
         * as an image is stored as fileid "abc" with filename "abc.jpg". Progress "3" then
         * refreshes the count on screen.
         */
        private void saveRecoveredFile(File file, String fileType) {
            recoveredCount++;

            ContentValues cv = new ContentValues();
            cv.put("fileid", file.getName());
            cv.put("filepath", "Recovered Files");

            if (fileType.equals("image")) {
                cv.put("filename", file.getName() + ".jpg");
                cv.put("type", "image");
                Logger.i("Image - " +file.getAbsolutePath());
            } else {
                cv.put("filename", file.getName() + ".mp4");
                cv.put("type", "video");
                Logger.i("Video - " +file.getAbsolutePath());
            }

            dbHelper.insertRow(cv, "lockedfiles");

            lastPath = file.getAbsolutePath();
            publishProgress("3");
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Two-second pauses come before and after the scan, with progress "1" and "2"
                // marking its start and end.
                Thread.sleep(2000);

                publishProgress("1");
                // IDs already recorded; a vault file is recovered only when its name is not in
                // this list.
                ArrayList<String> knownFileIds = new ArrayList<>();

                Cursor cursor = null;
                SQLiteDatabase db = dbHelper.dbHelper.getReadableDatabase();

                // Column 0 of each lockedfiles row is collected and later compared with the names
                // of the vault files.
                cursor = db.rawQuery("select * from lockedfiles", null);

                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        Logger.i(cursor.getString(0));
                        knownFileIds.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }

                cursor.close();
                // Files waiting in the trash are known too.
                cursor = db.rawQuery("select fileid from trashtable", null);
                while (cursor.moveToNext())
                    knownFileIds.add(cursor.getString(0));
                cursor.close();
                // The read handle is closed before the scan, and inserts go through
                // dbHelper.insertRow instead.
                db.close();

                ArrayList<String> storageRoots = new ArrayList<String>();
                File vaultDir;
                storageRoots.addAll(StorageUtils.getStorageRoots(RecoverOldFilesActivity.this));

                int i = 0, size = storageRoots.size();
                for (i = 0; i < size; i++) {
                    // Only the top level of each vault folder is scanned; subdirectories and
                    // config.dat are skipped.
                    vaultDir = new File(storageRoots.get(i) + "/.innocalvault");
                    if (vaultDir.exists()) {
                        File[] vaultFiles = vaultDir.listFiles();
                        // listFiles returns null when the folder can't be listed, and that root is
                        // then skipped.
                        if (vaultFiles != null) {
                            for (int j = 0; j < vaultFiles.length; j++) {
                                if (vaultFiles[j].isDirectory() || vaultFiles[j]
                                        .getName().equals("config.dat")) {
                                    continue;
                                }

                                // With no known IDs, every remaining file is recovered; otherwise
                                // only names missing from the list are. Example: with "a" known,
                                // files "a" and "b" recover only "b".
                                if (knownFileIds.size() == 0) {
                                    if (isImageFile(vaultFiles[j].getAbsolutePath())) {
                                        saveRecoveredFile(vaultFiles[j], "image");
                                    } else {
                                        saveRecoveredFile(vaultFiles[j], "video");
                                    }
                                } else {
                                    if (!knownFileIds.contains(vaultFiles[j].getName())) {
                                        if (isImageFile(vaultFiles[j].getAbsolutePath())) {
                                            saveRecoveredFile(vaultFiles[j], "image");
                                        } else {
                                            saveRecoveredFile(vaultFiles[j], "video");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                publishProgress("2");
                Thread.sleep(2000);
            } catch (Exception ex) {
                ex.printStackTrace();
                error = ex;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the UI thread after doInBackground returns, so it sees the final
            // recoveredCount and error.
            messageText.setText(error == null ? "We have recovered " + recoveredCount + " files from your device."
                    : "Recovery failed after " + recoveredCount + " files: " + error);
            restoreButton.setTag(2);
            restoreButton.setText("Done");

            // Stops the rotation started in onPreExecute before the image may be replaced.
            loadingImage.clearAnimation();

            if (recoveredCount > 0) {
                // Only when at least one file was recovered is the loading image resized to a
                // thumbnailSize square and shown with lastPath center-cropped; with zero files the
                // loading icon stays.
                loadingImage.getLayoutParams().width = thumbnailSize;
                loadingImage.getLayoutParams().height = thumbnailSize;
                // Glide loading and the title update are skipped once the activity is finishing.
                if (RecoverOldFilesActivity.this != null && !RecoverOldFilesActivity.this.isFinishing()) {
                    Glide.with(getApplicationContext())
                            .load(lastPath)
                            .centerCrop()
                            .placeholder(R.drawable.album_placeholder_images)
                            .into(loadingImage);

                    albumTitle.setVisibility(View.VISIBLE);
                    albumTitle.setText("Recovered files - " + recoveredCount);
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Codes sent by doInBackground: "1" means the scan started, "2" means it is done, and
            // "3" means one file was recovered.
            if (values[0].equals("1")) {
                messageText.setText("Getting files...");
            } else if (values[0].equals("2")) {
                messageText.setText("Finalizing recovery...");
            } else if (values[0].equals("3")) {
                messageText.setText("You have successfully recovered "+recoveredCount+" file(s)");
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The rotation runs for the whole scan and is cleared in onPostExecute.
            loadingImage.startAnimation(AnimationUtils.loadAnimation(RecoverOldFilesActivity.this, R.anim.rotate_anim));
            messageText.setText("Preparing recovery...");
        }
    }

}
