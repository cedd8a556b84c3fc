/*
 * Shows the media files of one album as a grid of square thumbnails, lets the user mark any of
 * them, and moves the marked files into a hidden vault folder. LoadMediaTask takes the items from
 * the static DeviceInfo.mediaItems and tags each one as image or video by its extension, then
 * builds the adapter. Taps and the select-all action flip each MediaItem's selected flag, which
 * serves as the selection mark, and keep selectedItems in step with it. lockClicked leads through
 * a confirmation dialog to LockFilesTask, which records each file in the lockedfiles table, moves
 * it, and ends the screen with result 1111; a pause with lockOnResume set ends it with 1234
 * instead.
 */
package kk.image.imagelocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.gms.ads.AdView;

import inno.calculator.vault.R;

import java.io.File;
import java.util.ArrayList;

import data.model.MediaItem;
import ui.dialog.LoadingDialog;
import kk.commonutils.AdUtils;
import kk.commonutils.DatabaseHelper;
import kk.commonutils.DeviceInfo;
import kk.commonutils.DeviceUtils;
import kk.commonutils.FileOperations;
import kk.gallerylock.StoragePermissionActivity;
import kk.image.utils.MediaScanner;

public class ImageChildListActivity extends StoragePermissionActivity {

    private GridView gridView;
    private ImageGridAdapter adapter;
    private ProgressBar progressBar;
    private String folderName;
    private int columnMode;
    private boolean allSelected;
    private DatabaseHelper vaultDatabase;
    /**
     * Replaced by the album screen's list in LoadMediaTask.onPreExecute, so this initial empty
     * list is only seen before that runs, or when no list was handed over.
     */
    private ArrayList<MediaItem> mediaItems = new ArrayList<MediaItem>();
    /**
     * Every item in here also has its selected flag set; the grid reads the flag and the title
     * reads this list's size.
     */
    private ArrayList<MediaItem> selectedItems = new ArrayList<MediaItem>();
    private AdView adView;
    /**
     * Lower-case extensions treated as images; any other extension makes an item a video.
     */
    private ArrayList<String> imageExtensions = new ArrayList<String>();
    /**
     * Value of the outputFolder extra, written as the filepath column of every locked file.
     */
    private String outputFolder;
    /**
     * Cell side in pixels, set by setupGridColumns and applied to every cell at bind time.
     */
    private int columnWidth;
    private DisplayMetrics displayMetrics;
    /**
     * Result of showInterstitialIfDue at creation; onResume reads it once so that coming back from
     * that ad does not end the screen.
     */
    private boolean adLoaded = false;

    /**
     * Splits the screen width evenly: in portrait, DPI scale 1 gives 4 columns and scales 2 and 3
     * give 5, and landscape adds one more. For example, a 1080 px wide portrait screen at scale 1
     * gets 1080 / 4 = 270 px cells. Any other scale leaves the column count and columnWidth
     * unchanged, and columnWidth is 0 on the first call.
     */
    private void setupGridColumns() {
        columnMode = DeviceInfo.getDpiScale(this);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        if (DeviceUtils.isLandscape()) {
            if (columnMode == 1) {
                columnWidth = displayMetrics.widthPixels / 5;
                gridView.setNumColumns(5);
            } else if (columnMode == 2 || columnMode == 3) {
                columnWidth = displayMetrics.widthPixels / 6;
                gridView.setNumColumns(6);
            }
        } else {
            if (columnMode == 1) {
                columnWidth = displayMetrics.widthPixels / 4;
                gridView.setNumColumns(4);
            } else if (columnMode == 2 || columnMode == 3) {
                columnWidth = displayMetrics.widthPixels / 5;
                gridView.setNumColumns(5);
            }
        }
        gridView.setColumnWidth(columnWidth);
    }

    /**
     * allSelected starts true and means the next press selects everything. That branch empties
     * selectedItems first so that each item is added only once, marks every item, and flips the
     * flag. The other branch unmarks and removes every item and flips the flag back.
     */
    private void toggleSelectAll(MenuItem item) {
        if (allSelected) {
            selectedItems.clear();
            for (MediaItem mediaItem : mediaItems) {
                mediaItem.setSelected(true);
                selectedItems.add(mediaItem);
            }
            allSelected = false;
        } else {
            for (MediaItem mediaItem : mediaItems) {
                mediaItem.setSelected(false);
                selectedItems.remove(mediaItem);
            }
            allSelected = true;
        }
        // Both states set the same icon, so the icon does not show which action comes next.
        item.setIcon(R.drawable.ic_action_select_all);
        refreshGrid();
        updateActionBarTitle();
    }

    /**
     * Like the deselect branch of toggleSelectAll, this sets allSelected, so the next select-all
     * press selects everything.
     */
    private void clearSelection() {
        for (MediaItem mediaItem : mediaItems) {
            mediaItem.setSelected(false);
            selectedItems.remove(mediaItem);
        }
        allSelected = true;
        refreshGrid();
        updateActionBarTitle();
    }

    /**
     * The selected count is filled into the message format; only the positive button starts
     * locking.
     */
    private void showLockDialog() {
        String message = getString(R.string.you_are_selected_file_do_you_want_to_lock);
        message = String.format(message, selectedItems.size());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.lock));
        builder.setMessage(message);

        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.lock), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new LockFilesTask().execute();
                // Clearing the inherited flag keeps the next onPause from ending the screen with
                // result 1234.
                lockOnResume = false;
            }
        });

        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // With a selection, the back key only clears it, and a second press then leaves the
        // screen.
        if (selectedItems.size() == 0) {
            super.onBackPressed();
        } else {
            clearSelection();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagechildlist_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        configureActionBar(getSupportActionBar());
        gridView = (GridView) findViewById(R.id.imageGrid);
        gridView.setOnItemClickListener(new ItemClickListener());
        progressBar = (ProgressBar) findViewById(R.id.loading_progress);
        vaultDatabase = new DatabaseHelper(this);
        allSelected = true;
        imageExtensions.clear();
        imageExtensions.add("jpg");
        imageExtensions.add("png");
        imageExtensions.add("jpeg");
        imageExtensions.add("gif");
        // execute runs onPreExecute at once on this thread, so mediaItems, folderName and
        // outputFolder are set before the following lines run; the adapter is built only when the
        // background pass ends.
        new LoadMediaTask().execute();
        setupGridColumns();
        adView = (AdView) findViewById(R.id.adView);
        AdUtils.loadBannerAd(adView, this);
        adLoaded = AdUtils.showInterstitialIfDue(this, preferences, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.image_childlist_activity_menu, menu);
        return true;
    }

    public void lockClicked(View view) {
        // Does nothing with an empty selection. Only the first selected path is checked, and when
        // the check returns true no dialog is shown.
        if (selectedItems.size() > 0) {
            if (uriRequiresSdCardPermission(selectedItems.get(0).getFilePath())) {
                return;
            }
            showLockDialog();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.clh_selectall:
                toggleSelectAll(item);
                break;

            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    /**
     * Any pause with lockOnResume still set, such as leaving the app, ends the screen with result
     * 1234, which the album list passes on. The flag is then set again, so only code that clears
     * it just before a pause avoids this.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (lockOnResume) {
            setResult(1234, new Intent());
            finish();
        }
        lockOnResume = true;
    }

    /**
     * Coming back from the interstitial shown in onCreate clears the flag for this one cycle;
     * adLoaded is reset so that later resumes arm the flag again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        lockOnResume = !adLoaded;
        adLoaded = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        lockOnResume = true;
    }

    /**
     * The first call builds and attaches the adapter. Later calls only report a change, because
     * the adapter reads mediaItems directly.
     */
    private void refreshGrid() {
        if (adapter == null) {
            adapter = new ImageGridAdapter(this);
            gridView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the selection count while anything is selected and the album name otherwise; both are
     * passed to the action bar's setTitle.
     */
    private void updateActionBarTitle() {
        if (selectedItems.size() > 0) {
            String title = String.format(getString(R.string.no_of_items_selected), selectedItems.size());
            getSupportActionBar().setTitle(title);
        } else {
            getSupportActionBar().setTitle(folderName);
        }
    }

    class ItemClickListener implements GridView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MediaItem selectedItem = mediaItems.get(position);
            ImageView indicator = (ImageView) view.findViewById(R.id.multiselect_indicatorImg);
            ImageView dullOverlay = (ImageView) view.findViewById(R.id.dullOverlay);
            if (selectedItem.isSelected()) {
                selectedItem.setSelected(false);
                indicator.setVisibility(View.GONE);
                dullOverlay.setVisibility(View.GONE);
                selectedItems.remove(selectedItem);
            } else {
                selectedItem.setSelected(true);
                indicator.setVisibility(View.VISIBLE);
                dullOverlay.setVisibility(View.VISIBLE);
                indicator.setAnimation(AnimationUtils.loadAnimation(ImageChildListActivity.this, R.anim.zoom_in));
                selectedItems.add(selectedItem);
            }
            updateActionBarTitle();
        }
    }

    /**
     * Draws one square cell per entry of mediaItems, reading the outer fields columnWidth and
     * mediaItems at bind time.
     */
    private class ImageGridAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public ImageGridAdapter(Activity activity) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mediaItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mediaItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressWarnings("deprecation")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // New cells are inflated once and their views are cached in a ViewHolder tag; recycled
            // cells reuse that tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.imagechildlist_items, null);

                holder.parentLayout = (RelativeLayout) convertView.findViewById(R.id.parent_layout);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.imageview1);
                holder.selectIndicator = (ImageView) convertView.findViewById(R.id.multiselect_indicatorImg);
                holder.indicator = (ImageView) convertView.findViewById(R.id.indicatorImg);
                holder.dullOverlay = (ImageView) convertView.findViewById(R.id.dullOverlay);
                holder.playIcon = (ImageView) convertView.findViewById(R.id.video_play_icon);

                holder.selectIndicator.setVisibility(View.VISIBLE);
                holder.indicator.setVisibility(View.GONE);
                holder.dullOverlay.setVisibility(View.GONE);
                holder.playIcon.setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            MediaItem item = mediaItems.get(position);
            // Sizes are set on every bind so that recycled cells follow the current columnWidth.
            holder.parentLayout.getLayoutParams().width = columnWidth;
            holder.parentLayout.getLayoutParams().height = columnWidth;
            holder.thumbnail.setMaxHeight(columnWidth);
            holder.thumbnail.setMaxWidth(columnWidth);

            // filePath holds the full path. Putting the file's last-modified time into Glide's cache
            // key makes a file changed on disk load a fresh thumbnail instead of a cached one.
            Glide.with(ImageChildListActivity.this).load(item.getFilePath()).centerCrop().placeholder(R.drawable.album_placeholder_images).signature(new StringSignature(String.valueOf(new File(item.getFilePath()).lastModified()))).into(holder.thumbnail);
            // The type is set by LoadMediaTask. Both branches set visibility because a recycled
            // cell keeps its previous state.
            if (item.getType().equals("video")) {
                holder.playIcon.setVisibility(View.VISIBLE);
            } else {
                holder.playIcon.setVisibility(View.GONE);
            }

            // The selection state comes from the item, not the view, so scrolling keeps marks on
            // the right items.
            if (item.isSelected()) {
                holder.selectIndicator.setVisibility(View.VISIBLE);
                holder.dullOverlay.setVisibility(View.VISIBLE);
            } else {
                holder.selectIndicator.setVisibility(View.GONE);
                holder.dullOverlay.setVisibility(View.GONE);
            }

            return convertView;
        }

        private class ViewHolder {
            RelativeLayout parentLayout;
            ImageView thumbnail;
            ImageView selectIndicator;
            ImageView indicator;
            ImageView dullOverlay;
            ImageView playIcon;
        }
    }

    /**
     * Tags each item's type as image or video; the adapter uses the type to show the play icon.
     */
    private class LoadMediaTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            String fileExt = "";
            String fileType = "";
            for (MediaItem mediaItem : mediaItems) {
                // The file name is stored in fileName. For example, "Photo.JPG" yields "jpg", which
                // is an image, and "clip.mp4" yields "mp4", a video. For a name without a dot,
                // lastIndexOf returns -1, so the whole lower-cased name is compared.
                fileExt = mediaItem.getFileName().substring(mediaItem.getFileName().lastIndexOf(".") + 1).toLowerCase();
                if (imageExtensions.contains(fileExt)) {
                    fileType = "image";
                } else {
                    fileType = "video";
                }
                mediaItem.setType(fileType);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressBar.setVisibility(View.GONE);
            refreshGrid();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, which iterates the list taken here.
            progressBar.setVisibility(View.VISIBLE);
            // items are handed over through a static field by the album list; a screen recreated in
            // a new process finds none and keeps the empty list
            if (DeviceInfo.mediaItems != null) mediaItems = DeviceInfo.mediaItems;
            // Nulling the static field means the list is taken only once.
            DeviceInfo.mediaItems = null;
            folderName = getIntent().getStringExtra("foldername");
            outputFolder = getIntent().getStringExtra("outputFolder");
            getSupportActionBar().setTitle(folderName);
        }
    }

    /**
     * Moves every selected file into a hidden .innocalvault folder at that file's storage root,
     * shows progress in a LoadingDialog, then closes the screen with result 1111.
     */
    class LockFilesTask extends AsyncTask<Void, String, Void> {
        private LoadingDialog progressDialog;

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // A fixed two-second pause before the first file; the dialog from onPreExecute is
                // already showing.
                Thread.sleep(2000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (int i = 0; i < selectedItems.size(); i++) {
                // The message gets the 1-based position and the total, for example 3 and 10 for
                // the third of ten items.
                publishProgress(String.format(getString(R.string.locking_items), (i + 1), selectedItems.size()));
                MediaItem mediaItem = selectedItems.get(i);
                // The root is looked up for each file, so files on different volumes go to
                // different vault folders.
                String storageRoot = MediaScanner.getStorageRootFor(mediaItem.getFilePath(), ImageChildListActivity.this);
                File storage = new File(storageRoot + "/.innocalvault");
                if (!storage.exists()) FileOperations.ensureDirectory(storage);

                // If the folder still does not exist, the item is skipped with no row and no move,
                // although it was already counted in the progress message.
                if (storage.exists()) {
                    // record the file, then move it into the hidden vault folder under a generated name
                    ContentValues rowValues = new ContentValues();
                    // Millisecond time followed by the loop index; for example, time 1000 and
                    // index 3 give 10003. The index keeps two items handled in the same
                    // millisecond apart. This name is both the fileid column and the file's name
                    // inside the vault.
                    String newName = "" + System.currentTimeMillis() + i;
                    rowValues.put("fileid", newName);
                    // filepath gets outputFolder, filename the original file name, thumbnailpath
                    // the thumbnailPath set by the album scan, and type the item's image or video type.
                    rowValues.put("filepath", outputFolder);
                    rowValues.put("filename", mediaItem.getFileName());
                    rowValues.put("thumbnailpath", mediaItem.getThumbnailPath());
                    rowValues.put("type", mediaItem.getType());
                    // The row is written before the file is moved.
                    vaultDatabase.insertRow(rowValues, "lockedfiles");
                    FileOperations.moveFile(mediaItem.getFilePath(), storageRoot + "/.innocalvault" + "/" + newName);
                    // The original path's media-store entry is removed after the move.
                    DeviceInfo.removeFromGallery(ImageChildListActivity.this, DeviceInfo.resolveMedia(mediaItem.getFilePath()));
                }
            }
            return null;
        }

        private void finishLocking() {
            Toast.makeText(ImageChildListActivity.this, getString(R.string.successfully_locked), Toast.LENGTH_LONG).show();
            Intent intent = new Intent();
            // Result code 1111 makes the album list finish as well.
            setResult(1111, intent);
            finish();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Waits until the dialog's success display completes before showing the toast and
            // finishing; without a dialog it finishes at once.
            if (progressDialog != null) {
                progressDialog.showSuccess(new LoadingDialog.CompletionListener() {
                    @Override
                    public void onDone() {
                        finishLocking();
                    }
                });
            } else {
                finishLocking();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (progressDialog != null) {
                progressDialog.setMessage(values[0]);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created before doInBackground starts, so progress updates and
            // onPostExecute find it.
            progressDialog = new LoadingDialog(ImageChildListActivity.this);
            progressDialog.setOwnerActivity(ImageChildListActivity.this);
            progressDialog.initAndShow();
        }
    }
}
