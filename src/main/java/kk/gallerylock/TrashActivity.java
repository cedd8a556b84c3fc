/*
 * Shows the rows of the vault's trash table as a grid of square thumbnails with multi-select. The
 * user can restore selected items into the lockedfiles table or delete them permanently from
 * storage. onStart reloads the items from trashtable and redraws the grid, and both background
 * tasks call onStart again when they finish. Selection is tracked twice, as each MediaItem's
 * selected flag and as the selectedItems list, and the click listener, select-all and the tasks
 * update both. lockOnResume and pendingPrompt make the screen finish with result 1234 on pause,
 * except for the first pause after an interstitial was shown in onCreate.
 */
package kk.gallerylock;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.gms.ads.AdView;

import inno.calculator.vault.R;

import java.io.File;
import java.util.ArrayList;

import kk.commonutils.AdUtils;
import kk.commonutils.DatabaseHelper;
import kk.commonutils.DeviceInfo;
import kk.commonutils.DeviceUtils;
import kk.commonutils.FileOperations;
import kk.commonutils.FontUtils;
import kk.image.utils.MediaScanner;
import data.model.MediaItem;

public class TrashActivity extends StoragePermissionActivity {
    private Button deleteButton, restoreButton;
    private RelativeLayout bottomLayout;
    private DisplayMetrics displayMetrics;
    /**
     * columnWidth is the side of each square cell in pixels. setupGridColumns sets it, and the
     * adapter reads it for every cell.
     */
    private int screenType, columnWidth;
    private GridView gridView;
    private ImageView noFilesImage;
    private AdView adView;
    private TextView titleView;
    /**
     * Rows from trashtable, cleared and rebuilt on every onStart.
     */
    private ArrayList<MediaItem> items = new ArrayList<>();
    private TrashAdapter adapter;
    /**
     * The items currently marked selected. Delete and restore act on this list, and it is cleared
     * after either task finishes.
     */
    private ArrayList<MediaItem> selectedItems = new ArrayList<>();
    private DatabaseHelper dbHelper;
    /**
     * Holds the result of AdUtils.showInterstitialIfDue from onCreate. onResume uses it once to
     * leave lockOnResume unarmed, then resets it.
     */
    private boolean pendingPrompt = false;
    /**
     * Flipped only by the select-all menu item and by setAllSelected, not by single taps. After
     * picking items one by one, the menu may still select all rather than clear.
     */
    private boolean allSelected = false;

    /**
     * The column count depends on orientation and the DeviceInfo.getDpiScale result. In landscape
     * it is 5 for scale 1 and 6 for 2 or 3; in portrait it is 4 and 5. columnWidth is widthPixels
     * divided by that count, so a 1080-pixel portrait screen at scale 1 gives 4 columns of 270.
     * Any other scale value leaves the grid's column count and columnWidth untouched.
     */
    private void setupGridColumns() {
        screenType = DeviceInfo.getDpiScale(TrashActivity.this);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        if (DeviceUtils.isLandscape()) {
            switch (screenType) {
                case 1:
                    columnWidth = displayMetrics.widthPixels / 5;
                    gridView.setNumColumns(5);
                    break;
                case 2:
                case 3: {
                    columnWidth = displayMetrics.widthPixels / 6;
                    gridView.setNumColumns(6);
                    break;
                }

            }
        } else {

            switch (screenType) {
                case 1: {
                    columnWidth = displayMetrics.widthPixels / 4;
                    gridView.setNumColumns(4);
                    break;
                }
                case 2:
                case 3: {
                    columnWidth = displayMetrics.widthPixels / 5;
                    gridView.setNumColumns(5);
                    break;
                }

            }
        }
        gridView.setColumnWidth(columnWidth);
    }

    /**
     * A null dialog is ignored. From API 17, where isDestroyed exists, dismissal is skipped once
     * the activity is destroyed, so a task finishing late does not touch a dialog whose window is
     * gone. Older versions always dismiss.
     */
    private void dismissDialog(ProgressDialog dialog) {
        if (dialog != null) {
            if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
                if (!isDestroyed()) {
                    dialog.dismiss();
                }
            } else {
                dialog.dismiss();
            }
        }
    }

    /**
     * With true, selectedItems is rebuilt from every item and each item is flagged. With false,
     * each item is unflagged and removed from the list. refreshView then redraws the grid so the
     * cell indicators match.
     */
    private void setAllSelected(boolean state) {
        allSelected = state;
        if (state) {
            selectedItems.clear();
            for (MediaItem item : items) {
                item.setSelected(true);
                selectedItems.add(item);
            }
        } else {
            for (MediaItem item : items) {
                item.setSelected(false);
                selectedItems.remove(item);
            }
        }
        refreshView();
    }

    /**
     * With nothing selected, the user only sees a toast. requiresSdCardPermission is checked
     * against the first selected item's file id only, and when it returns true no dialog is shown.
     * The confirmation message formats the selection count into the string resource.
     */
    private void confirmDelete() {
        if (selectedItems.size() == 0) {
            Toast.makeText(TrashActivity.this, getString(R.string.there_are_no_image_file_selected), Toast.LENGTH_SHORT).show();
            return;
        }
        if (requiresSdCardPermission(selectedItems.get(0).getFileId())){
            return;
        }


        String message = String.format(getString(R.string.you_are_selected_file_do_you_want_to_delete), selectedItems.size());
        AlertDialog.Builder builder = new AlertDialog.Builder(TrashActivity.this);
        builder.setTitle(getString(R.string.delete));
        builder.setMessage(message);
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new DeleteTask().execute();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Maps columns by position (0 id, 1 path, 2 name, 3 thumbnail, 6 type; 4 and 5 are not read),
     * so the table's column order must match these indexes. An exception is logged, and items
     * keeps whatever rows were added before it.
     */
    private void loadTrashItems() {
        items.clear();
        SQLiteDatabase db = dbHelper.dbHelper.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("select * from trashtable", null);
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                do {
                    MediaItem item = new MediaItem();
                    item.setFileId(cursor.getString(0));
                    item.setFilePath(cursor.getString(1));
                    item.setFileName(cursor.getString(2));
                    item.setThumbnailPath(cursor.getString(3));
                    item.setType(cursor.getString(6));
                    items.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.i("DB Error", ex.toString());
        }
    }

    /**
     * Same flow as confirmDelete, but without the SD-card permission check, since a restore only
     * moves database rows.
     */
    private void confirmRestore() {
        if (selectedItems.size() > 0) {
            String message = String.format(getString(R.string.you_are_selected_file_do_you_want_to_restore), selectedItems.size());
            AlertDialog.Builder builder = new AlertDialog.Builder(TrashActivity.this);
            builder.setTitle(getString(R.string.restore));
            builder.setMessage(message);
            builder.setNegativeButton(getString(R.string.cancel), null);
            builder.setPositiveButton(getString(R.string.restore), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new RestoreTask().execute();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            Toast.makeText(TrashActivity.this, getString(R.string.there_are_no_image_file_selected), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The adapter is created on the first non-empty load and afterwards only notified of changes.
     * An empty or missing list hides the grid and shows noFilesImage instead.
     */
    private void refreshView() {
        if (items != null && items.size() > 0) {
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new TrashAdapter();
                gridView.setAdapter(adapter);
            }
            gridView.setVisibility(View.VISIBLE);
            noFilesImage.setVisibility(View.GONE);
        } else {
            gridView.setVisibility(View.GONE);
            noFilesImage.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * While anything is selected, back clears the selection instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {

        if (selectedItems.size() > 0) {
            setAllSelected(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trash_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        titleView = (TextView) findViewById(R.id.topbar_title);
        titleView.setTypeface(FontUtils.getTypeface());
        ActionBar actionBar = getSupportActionBar();
        configureActionBar(actionBar);
        titleView.setText(getString(R.string.trash));
        bottomLayout = (RelativeLayout) findViewById(R.id.bottom);
        deleteButton = (Button) findViewById(R.id.delete_but);
        restoreButton = (Button) findViewById(R.id.restore_but);
        gridView = (GridView) findViewById(R.id.imageGrid);
        gridView.setOnItemClickListener(new ItemClickListener());
        noFilesImage = (ImageView) findViewById(R.id.imgNoFiles);
        adView = (AdView) findViewById(R.id.adView);
        AdUtils.loadBannerAd(adView, this);
        dbHelper = new DatabaseHelper(this);
        setupGridColumns();
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRestore();
            }
        });
        // Its result is kept in pendingPrompt so onResume can skip arming the pause lock once.
        pendingPrompt = AdUtils.showInterstitialIfDue(this, preferences, false);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.trash_image_childlist_activity_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId==android.R.id.home) {
            onBackPressed();
        } else if (itemId==R.id.clh_selectall) {
            allSelected = !allSelected;
            setAllSelected(allSelected);
        }
        return true;
    }


    /**
     * When armed, any pause finishes the screen with result code 1234 and an empty intent. The
     * flag is re-armed afterwards, so only one pause is ever exempt.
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
     * Uses pendingPrompt once, right after onCreate, then clears it. Later resumes arm the lock
     * normally, through onStart and this line.
     */
    @Override
    protected void onResume() {
        super.onResume();
        lockOnResume = !pendingPrompt;
        pendingPrompt = false;
    }

    /**
     * Runs on each start and is also called directly by the two tasks after they finish. Each run
     * re-arms lockOnResume and reloads the trash from the database, which drops any stale
     * selection flags.
     */
    @Override
    public void onStart() {
        super.onStart();
        lockOnResume = true;
        loadTrashItems();
        refreshView();
    }

    /**
     * Recycled cells keep their views in a ViewHolder tag. Each cell is forced to a columnWidth
     * square, and any type other than "image" shows the video icon. getItemId always returns 0, so
     * item ids are not used.
     */
    public class TrashAdapter extends BaseAdapter {

        public LayoutInflater inflater = (LayoutInflater) TrashActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.trash_activity_items, null);
                holder.parentLayout = (RelativeLayout) view.findViewById(R.id.parent_layout);
                holder.thumbnail = (ImageView) view.findViewById(R.id.imageview1);
                holder.videoIcon = (ImageView) view.findViewById(R.id.video_icon);
                holder.selectIndicator = (ImageView) view.findViewById(R.id.multiselect_indicatorImg);
                holder.indicatorImage = (ImageView) view.findViewById(R.id.indicatorImg);
                holder.dullOverlay = (ImageView) view.findViewById(R.id.dullOverlay);
                // The extra indicator is hidden once, when the cell is inflated, and is never
                // shown again in this adapter.
                holder.indicatorImage.setVisibility(View.GONE);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            MediaItem item = items.get(position);
            holder.parentLayout.getLayoutParams().width = columnWidth;
            holder.parentLayout.getLayoutParams().height = columnWidth;
            holder.thumbnail.setMaxHeight(columnWidth);
            holder.thumbnail.setMaxWidth(columnWidth);
            if (item.getType().equals("image")) {
                holder.videoIcon.setVisibility(View.GONE);
            } else {
                holder.videoIcon.setVisibility(View.VISIBLE);
            }
            // The thumbnail is the vault file itself, at findVaultRoot(id) + "/.innocalvault/" +
            // id. Glide's signature uses that file's lastModified time, so a changed file gets a
            // new cache entry rather than a stale image.
            String filePath = MediaScanner.findVaultRoot(item.getFileId(),TrashActivity.this);

            Glide.with(TrashActivity.this).load(filePath + "/.innocalvault/" + item.getFileId()).centerCrop()
                    .placeholder(R.drawable.album_placeholder_images)
                    .signature(new StringSignature(String.valueOf(new File(filePath + "/.innocalvault/" + item.getFileId()).lastModified()))).into(holder.thumbnail);
            holder.selectIndicator.setVisibility(View.VISIBLE);
            if (item.isSelected()) {
                holder.selectIndicator.setVisibility(View.VISIBLE);
                holder.dullOverlay.setVisibility(View.VISIBLE);
            } else {
                holder.selectIndicator.setVisibility(View.GONE);
                holder.dullOverlay.setVisibility(View.GONE);
            }
            return view;
        }

        private class ViewHolder {

            RelativeLayout parentLayout;
            ImageView thumbnail, videoIcon, selectIndicator, indicatorImage, dullOverlay;
        }
    }

    /**
     * Toggles one item's flag and its membership in selectedItems. It updates that cell's
     * indicator and overlay directly instead of notifying the adapter, and plays zoom_in only when
     * an item becomes selected.
     */
    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            MediaItem item = items.get(position);
            final ImageView selectIndicator = (ImageView) view.findViewById(R.id.multiselect_indicatorImg);
            final ImageView dullOverlay = (ImageView) view.findViewById(R.id.dullOverlay);
            if (item.isSelected()) {
                item.setSelected(false);
                selectIndicator.setVisibility(View.GONE);
                dullOverlay.setVisibility(View.GONE);
                selectedItems.remove(item);
            } else {

                item.setSelected(true);
                selectIndicator.setVisibility(View.VISIBLE);
                dullOverlay.setVisibility(View.VISIBLE);
                Animation scalingAnim = AnimationUtils.loadAnimation(TrashActivity.this,
                        R.anim.zoom_in);
                selectIndicator.setAnimation(scalingAnim);
                selectedItems.add(item);
            }
        }

    }

    /**
     * On a worker thread, each selected item's trashtable row is removed and an equivalent row
     * with the same id, path, name, thumbnail and type is inserted into lockedfiles; the file on
     * disk is not touched. The progress counter runs from 1 to the selection size and is formatted
     * into the deleting_items string.
     */
    private class RestoreTask extends AsyncTask<Void, String, Void> {
        ProgressDialog progressDialog;
        int counter = 1;

        @Override
        protected Void doInBackground(Void... params) {
            for (MediaItem item : selectedItems) {
                publishProgress(String.format(getString(R.string.deleting_items), counter++, selectedItems.size()));
                dbHelper.deleteById("trashtable", item.getFileId());
                ContentValues cv = new ContentValues();
                cv.put("fileid", item.getFileId());
                cv.put("filepath", item.getFilePath());
                cv.put("filename", item.getFileName());
                cv.put("thumbnailpath", item.getThumbnailPath());
                cv.put("type", item.getType());
                dbHelper.insertRow(cv,"lockedfiles");
            }
            return null;
        }

        /**
         * Runs on the main thread after every row is moved. It closes the dialog, clears the
         * selection, and calls onStart to reload the now smaller trash list.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dismissDialog(progressDialog);
            Toast.makeText(TrashActivity.this, getString(R.string.successfully_restored), Toast.LENGTH_LONG).show();
            selectedItems.clear();
            onStart();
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
            progressDialog = ProgressDialog.show(TrashActivity.this, null, getString(R.string.restoring));
        }
    }

    /**
     * For each selected item, the trashtable row is removed before the file at the vault path is
     * deleted with FileOperations. The row goes first, so a failed file delete still drops the
     * item from the trash list.
     */
    private class DeleteTask extends AsyncTask<Void, String, Void> {
        ProgressDialog progressDialog;
        int counter = 1;

        @Override
        protected Void doInBackground(Void... params) {
            for (MediaItem item : selectedItems) {
                publishProgress(String.format(getString(R.string.deleting_items), counter++, selectedItems.size()));
                dbHelper.deleteById("trashtable", item.getFileId());
                FileOperations.deleteFile(MediaScanner.findVaultRoot(item.getFileId(),TrashActivity.this) + "/.innocalvault/" + item.getFileId());
            }
            return null;
        }

        /**
         * Same ending as RestoreTask: the dialog closes, the selection is cleared, and onStart
         * reloads trashtable so the deleted items leave the grid.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dismissDialog(progressDialog);
            Toast.makeText(TrashActivity.this, getString(R.string.successfully_deleted), Toast.LENGTH_LONG).show();
            selectedItems.clear();
            onStart();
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
            progressDialog = ProgressDialog.show(TrashActivity.this, null, getString(R.string.deleting));
        }
    }
}
