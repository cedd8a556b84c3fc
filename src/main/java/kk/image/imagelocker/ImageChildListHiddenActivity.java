/*
 * Shows the hidden photos and videos of one vault album in a grid, and lets the user add, open,
 * share, move, delete and unlock them or pick the album cover. onStart rebuilds imageList from the
 * lockedfiles rows whose filepath equals folderName, and refreshGrid hands that list to
 * GridAdapter, which reads imageList, selectMode, coverSelectMode and thumbnailSize straight from
 * the activity. selectedList holds the items picked in either selection mode; the menu handlers,
 * the button handlers and the three background tasks read it, and the tasks clear it and reload
 * once their work ends. The inherited lockOnResume flag makes onPause finish the activity with
 * result 1234 unless a handler cleared it just before opening another screen.
 */
package kk.image.imagelocker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.gms.ads.AdView;

import inno.calculator.vault.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import ui.dialog.LoadingDialog;
import ui.dialog.RateDialog;
import data.model.MediaItem;
import kk.commonutils.AdUtils;
import kk.commonutils.DatabaseHelper;
import kk.commonutils.DeviceInfo;
import kk.commonutils.DeviceUtils;
import kk.commonutils.FileOperations;
import kk.gallerylock.StoragePermissionActivity;
import kk.image.utils.MediaScanner;

public class ImageChildListHiddenActivity extends StoragePermissionActivity {

    /**
     * Millisecond timestamp that is set just before a camera capture starts. It serves as the
     * lockedfiles fileid and as the on-disk name in appDataDir, and onActivityResult reads it back
     * to insert the row. Because it is static, it keeps its value across instances of this
     * activity within the process.
     */
    private static String capturedFileName;
    /**
     * Rows of this album in cursor order, but only those with a non-empty filename. GridAdapter
     * positions and click positions index into it directly.
     */
    private ArrayList<MediaItem> imageList = new ArrayList<>();
    /**
     * Items marked in selection mode. In cover-selection mode each tap replaces its contents with
     * the single tapped item, and the first entry becomes the cover when the user taps Done.
     */
    private ArrayList<MediaItem> selectedList = new ArrayList<>();
    /**
     * Album names from the "allfolders" extra, with the current album removed in onCreate. They
     * are the targets offered by Move, and the rename handler rejects any of them.
     */
    private ArrayList<String> folderList = new ArrayList<>();
    /**
     * coverHidden mirrors the flag stored for this album in coverMap: true when that flag is "0".
     * It drives the title of the hide/show menu item and whether the change-cover item is enabled.
     */
    private boolean selectMode, coverSelectMode, coverHidden;
    private GridView imageGrid;
    private ImageView noFilesImage;
    private GridAdapter gridAdapter;
    private RelativeLayout bottomLayout;

    private MenuItem editItem, selectAllItem, slideshowItem, doneItem, hideCoverItem, changeCoverItem, renameItem;
    private String folderName;
    private Button unlockButton, deleteButton, shareButton, moveButton, addFromPhoneButton, addFromCameraButton;
    /**
     * Maps fileId to its index among image rows only. For example, rows [image A, video B, image
     * C] give A→0 and C→1, so B takes no slot.
     */
    private HashMap<String, Integer> positionMap = new HashMap<>();
    private DisplayMetrics displayMetrics;
    /**
     * screenType is the value from DeviceInfo.getDpiScale. thumbnailSize is the side of each
     * square cell in pixels, equal to the screen width divided by the column count.
     */
    private int screenType, thumbnailSize;
    private DatabaseHelper database;
    /**
     * Cover settings per album name, stored as a two-entry list [flag, coverFileId], where flag
     * "0" means hidden and "1" means shown. Every change here is written back with
     * DeviceInfo.saveCoverData.
     */
    private HashMap<String, ArrayList<String>> coverMap;
    private AdView adView;
    /**
     * Set from the interstitial call in onCreate. onResume reads it once to skip arming the lock,
     * then resets it to false.
     */
    private boolean interstitialShown = false;

    /**
     * Picks the direction by comparing the item's current title with the literal "Select all", so
     * the two setTitle calls below keep the toggle flipping. Selecting marks every item and
     * unselecting unmarks every item; the grid and the title are refreshed afterwards.
     */
    private void toggleSelectAll(MenuItem item) {

        if (item.getTitle().toString().equals("Select all")) {
            // Clearing first keeps each item in selectedList once, even when some were already
            // marked by taps.
            selectedList.clear();
            for (MediaItem file : imageList) {
                file.setSelected(true);
                selectedList.add(file);
            }
            item.setTitle("Unselect all");
        } else {
            for (MediaItem file : imageList) {
                file.setSelected(false);
                selectedList.remove(file);
            }
            item.setTitle("Select all");
        }


        item.setIcon(R.drawable.ic_action_select_all);
        refreshGrid();
        updateTitle();
    }

    /**
     * Switches the menu items and the bottom buttons between normal and multi-select layouts. It
     * returns at once while editItem is null, that is before onCreateOptionsMenu has stored the
     * items; onCreateOptionsMenu then calls it itself.
     */
    private void setSelectionMode(boolean value) {
        if (editItem == null)
            return;

        if (value) {
            selectMode = true;
            editItem.setVisible(false);
            slideshowItem.setVisible(false);
            doneItem.setVisible(false);
            hideCoverItem.setVisible(false);
            changeCoverItem.setVisible(false);
            renameItem.setVisible(false);
            selectAllItem.setVisible(true);
            addFromPhoneButton.setVisibility(View.GONE);
            addFromCameraButton.setVisibility(View.GONE);
            shareButton.setVisibility(View.VISIBLE);
            unlockButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.VISIBLE);
            moveButton.setVisibility(View.VISIBLE);
        } else {
            selectMode = false;
            coverSelectMode = false;
            // The bottom bar is shown again here because enterCoverSelectMode hides it.
            bottomLayout.setVisibility(View.VISIBLE);

            // Edit, slideshow and both cover actions appear only when the album has items, since
            // the cover handlers read imageList.get(0). Rename stays visible even for an empty
            // album.
            if (imageList.size() > 0) {
                editItem.setVisible(true);
                slideshowItem.setVisible(true);
                hideCoverItem.setVisible(true);
                changeCoverItem.setVisible(true);
            } else {
                editItem.setVisible(false);
                slideshowItem.setVisible(false);
                hideCoverItem.setVisible(false);
                changeCoverItem.setVisible(false);
            }

            renameItem.setVisible(true);
            selectAllItem.setVisible(false);
            doneItem.setVisible(false);
            addFromPhoneButton.setVisibility(View.VISIBLE);
            addFromCameraButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.GONE);
            unlockButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            moveButton.setVisibility(View.GONE);
            getSupportActionBar().setTitle(folderName);

            // Unmarking every item lets the next refreshGrid draw the cells without selection
            // marks.
            for (MediaItem file : imageList) {
                file.setSelected(false);
                selectedList.remove(file);
            }
        }

        // Runs in both modes, so the cover item's title and the enabled state of change-cover
        // always follow coverHidden. Changing the cover is disabled while the cover is hidden.
        if (coverHidden) {
            hideCoverItem.setTitle(R.string.show_cover_image);
            changeCoverItem.setEnabled(false);
        } else {
            hideCoverItem.setTitle(R.string.hide_album_cover);
            changeCoverItem.setEnabled(true);
        }

        refreshGrid();
        updateTitle();
    }

    /**
     * Chooses the column count from orientation and dpi scale, then sizes cells so the columns
     * fill the width. For example, a portrait screen with screenType 1 and a width of 1080 px
     * gives 4 columns of 270 px. For any screenType other than 1, 2 or 3 neither branch runs, so
     * thumbnailSize and the column count keep their previous values.
     */
    private void updateGridColumns() {
        screenType = DeviceInfo.getDpiScale(this);
        // Fresh metrics are read on each call, so after a rotation widthPixels reflects the new
        // orientation.
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        if (DeviceUtils.isLandscape()) {
            if (screenType == 1) {
                thumbnailSize = displayMetrics.widthPixels / 5;
                imageGrid.setNumColumns(5);
            } else if (screenType == 2 || screenType == 3) {
                thumbnailSize = displayMetrics.widthPixels / 6;
                imageGrid.setNumColumns(6);
            }
        } else {
            if (screenType == 1) {
                thumbnailSize = displayMetrics.widthPixels / 4;
                imageGrid.setNumColumns(4);
            } else if (screenType == 2 || screenType == 3) {
                thumbnailSize = displayMetrics.widthPixels / 5;
                imageGrid.setNumColumns(5);
            }
        }

        imageGrid.setColumnWidth(thumbnailSize);
    }

    private void cancelSelection() {
        setSelectionMode(false);
    }

    /**
     * Shows a delete confirmation for the marked items, and does nothing when none are marked. If
     * requiresSdCardPermission returns true for the first marked item's id, no dialog is shown.
     */
    private void confirmDelete() {
        if (selectedList.size() > 0) {
            if (requiresSdCardPermission(selectedList.get(0).getFileId())) {
                return;
            }

            String message = String.format(getString(R.string.you_are_selected_file_do_you_want_to_delete), selectedList.size());
            AlertDialog.Builder dialog = new AlertDialog.Builder(ImageChildListHiddenActivity.this);
            dialog.setTitle(getString(R.string.delete));
            dialog.setMessage(message);
            dialog.setNegativeButton(getString(R.string.cancel), null);
            dialog.setPositiveButton(getString(R.string.delete), (dialog2, which) -> {
                // DeleteTask walks selectedList as it stands at the moment the user confirms.
                new DeleteTask().execute();
            });
            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        }
    }

    private void enterSelectionMode() {
        setSelectionMode(true);
    }

    /**
     * Clears and refills imageList and positionMap from lockedfiles for the current album. Cursor
     * columns 0, 1, 2, 3 and 6 are read as id, path, name, thumbnail and type. Any exception is
     * only logged, so the lists can be left partly filled.
     */
    private void reloadFromDatabase() {
        imageList.clear();
        positionMap.clear();
        SQLiteDatabase db = database.dbHelper.getReadableDatabase();

        try {
            // The album name is placed inside SQL text, so its quotes are escaped with
            // DeviceInfo.escapeQuotes first.
            String query = "select * from lockedfiles where filepath='" + DeviceInfo.escapeQuotes(folderName) + "'";
            Cursor cursor = db.rawQuery(query, null);
            int photoCount = 0;

            // With no matching rows the loop is skipped, imageList stays empty, and refreshGrid
            // then shows noFilesImage.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    MediaItem file = new MediaItem();
                    file.setFileId(cursor.getString(0));
                    file.setFilePath(cursor.getString(1));
                    file.setFileName(cursor.getString(2));
                    file.setThumbnailPath(cursor.getString(3));
                    file.setType(cursor.getString(6));

                    // Rows without a file name are neither listed nor counted in positionMap.
                    if (!TextUtils.isEmpty(cursor.getString(2))) {
                        imageList.add(file);

                        // Only images advance photoCount, so each image's position skips any
                        // videos before it.
                        if (file.getType().equals("image")) {
                            positionMap.put(file.getFileId(), photoCount);
                            photoCount += 1;
                        }
                    }

                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("DB Error", e.toString());
        }
    }

    /**
     * Hides every action except Done, and hides the bottom bar. The caller must mark the starting
     * cover in selectedList first, as the change-cover handler does, so the grid shows it as
     * selected.
     */
    private void enterCoverSelectMode() {
        if (editItem == null)
            return;

        coverSelectMode = true;
        editItem.setVisible(false);
        slideshowItem.setVisible(false);
        doneItem.setVisible(true);
        hideCoverItem.setVisible(false);
        changeCoverItem.setVisible(false);
        renameItem.setVisible(false);
        selectAllItem.setVisible(false);
        bottomLayout.setVisibility(View.GONE);
        refreshGrid();
        updateTitle();
    }

    /**
     * Works like confirmDelete but starts UnlockTask. On confirm it clears lockOnResume, so the
     * next onPause does not finish the activity.
     */
    private void confirmUnlock() {

        if (selectedList.size() > 0) {
            if (requiresSdCardPermission(selectedList.get(0).getFileId())) {
                return;
            }

            String message = String.format(getString(R.string.you_are_selected_file_do_you_want_to_unlock), selectedList.size());
            AlertDialog.Builder dialog = new AlertDialog.Builder(ImageChildListHiddenActivity.this);
            dialog.setTitle(getString(R.string.unlock));
            dialog.setMessage(message);
            dialog.setNegativeButton(getString(R.string.cancel), null);
            dialog.setPositiveButton(getString(R.string.unlock), (dialog2, which) -> {
                new UnlockTask().execute();
                lockOnResume = false;
            });
            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        }
    }

    /**
     * Creates the adapter on the first non-empty list and only notifies it after that. When the
     * list is empty, just the noFilesImage placeholder is made visible.
     */
    private void refreshGrid() {
        if (imageList != null && imageList.size() > 0) {
            if (gridAdapter == null) {
                gridAdapter = new GridAdapter(this);
                imageGrid.setAdapter(gridAdapter);
            } else {
                gridAdapter.notifyDataSetChanged();
            }
            noFilesImage.setVisibility(View.GONE);
        } else {
            noFilesImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Title priority is cover mode first, then normal mode with the album name, then multi-select
     * with either the count or a prompt when nothing is marked.
     */
    private void updateTitle() {

        if (coverSelectMode) {
            getSupportActionBar().setTitle(getString(R.string.select_cover_image));
        } else if (!selectMode) {
            getSupportActionBar().setTitle(folderName);
        } else {
            if (selectedList.size() > 0) {
                getSupportActionBar().setTitle(String.format(getString(R.string.no_of_items_selected), selectedList.size()));
            } else {
                getSupportActionBar().setTitle(getString(R.string.select_image));
            }
        }
    }

    /**
     * Ignores a null dialog. From API 17, where Activity.isDestroyed exists, it skips dismissing
     * once the activity is destroyed; on older versions it dismisses without that check.
     */
    public void dismissDialog(ProgressDialog dialog) {
        if (dialog == null)
            return;

        if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            if (!this.isDestroyed()) {
                dialog.dismiss();
            }
        } else {
            dialog.dismiss();
        }
    }

    /**
     * Both choices create an empty file named by timestamp in appDataDir and pass its content URI
     * as EXTRA_OUTPUT with a write grant. Request code 1 is used for a photo and 2 for a video,
     * and onActivityResult records the row under the same name. If createNewFile throws, the error
     * is only printed and no camera is launched.
     */
    public void addFromCamreaClicked(View v) {
        final CharSequence[] items = {"Photo", "Video"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose option");
        builder.setItems(items, (dialog, item) -> {
            if (item == 0) {
                lockOnResume = false;
                capturedFileName = "" + System.currentTimeMillis();
                File file = new File(DeviceInfo.appDataDir + "/" + capturedFileName);
                try {
                    file.createNewFile();
                    Uri uri = DeviceInfo.contentUri(this, file);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(intent, 1);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                // don't lock the app unless activity returns any result
                lockOnResume = false;
                capturedFileName = "" + System.currentTimeMillis();
                File file = new File(DeviceInfo.appDataDir + "/" + capturedFileName);
                try {
                    file.createNewFile();
                    Uri uri = DeviceInfo.contentUri(this, file);
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(intent, 2);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    public void addFromPhoneClicked(View v) {
        // don't lock the app unless activity returns something
        lockOnResume = false;
        // The folder extra tells ImageListActivity which album to add to; onStart reloads the grid
        // whenever this activity is restarted.
        Intent intent = new Intent(ImageChildListHiddenActivity.this, ImageListActivity.class);
        intent.putExtra("folder", folderName);
        startActivityForResult(intent, 0);
    }

    public void deleteClick(View v) {
        confirmDelete();
    }

    /**
     * Reassigns the marked rows to another album. It does nothing without a selection or without
     * another album. The chosen name is written as each row's folder with updateFolder, so the
     * reload that follows drops those rows from this grid.
     */
    public void moveButtonClick(View v) {

        if (selectedList.size() == 0 || folderList.size() < 1)
            return;

        int i = 0;
        // Copies the names into an array because AlertDialog.Builder.setItems takes a CharSequence
        // array.
        CharSequence names[] = new CharSequence[folderList.size()];
        for (String name : folderList) {
            names[i++] = name;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.choose_folder));
        builder.setItems(names, (dialog, which) -> {
            for (MediaItem item : selectedList) {
                database.updateFolder(names[which].toString(), item.getFileId(), "lockedfiles");
            }
            selectedList.clear();
            reloadFromDatabase();
            refreshGrid();
            setSelectionMode(false);
            Toast.makeText(ImageChildListHiddenActivity.this, R.string.successfully_moved, Toast.LENGTH_SHORT).show();
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Request code 42 goes to the superclass handler. Codes 1 and 2 record a captured photo or
     * video only when the result is RESULT_OK, so a cancelled capture adds no row. Any other
     * request that returns result 1234 is passed up with setResult and the activity finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 42) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            ContentValues values = new ContentValues();
            values.put("fileid", capturedFileName);
            values.put("filepath", folderName);
            // The stored name gets ".jpg" while the file on disk keeps the bare timestamp name;
            // that stored name is later used for unlocking and sharing.
            values.put("filename", capturedFileName + ".jpg");
            values.put("thumbnailpath", "");
            values.put("type", "image");
            database.insertRow(values, "lockedfiles");
            reloadFromDatabase();
            refreshGrid();
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            ContentValues values = new ContentValues();
            values.put("fileid", capturedFileName);
            values.put("filepath", folderName);
            values.put("filename", capturedFileName + ".mp4");
            values.put("thumbnailpath", "");
            values.put("type", "video");
            // Duration and formatted size are read from the captured file before the row is
            // inserted; thumbnailpath is left empty for both media types.
            String videoPath = DeviceInfo.appDataDir + "/" + capturedFileName;
            values.put("duration", DeviceInfo.getVideoDuration(videoPath));
            File videoFile = new File(DeviceInfo.appDataDir + "/" + capturedFileName);
            values.put("filesize", DeviceInfo.formatFileSize(videoFile.length()));
            database.insertRow(values, "lockedfiles");
            reloadFromDatabase();
            refreshGrid();
        } else if (resultCode == 1234) {
            // Exit from app...
            setResult(1234, new Intent());
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves either selection mode first, and only a second press leaves the screen.
        if (selectMode || coverSelectMode) {
            cancelSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Column count and cell size are recomputed for the new orientation before the grid
        // redraws.
        updateGridColumns();
        refreshGrid();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Wires up the views and listeners, reads the "allfolders" and "foldername" extras, and
        // loads the saved cover settings. It also sizes the grid and requests the banner and
        // interstitial ads; the list itself is loaded later in onStart.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagechildlist_hidden_activity);

        Toolbar toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        imageGrid = findViewById(R.id.imageGrid);
        imageGrid.setOnItemClickListener(new ClickListener());
        imageGrid.setOnItemLongClickListener(new LongClickListener());
        bottomLayout = findViewById(R.id.bottomLayout);
        unlockButton = findViewById(R.id.unlockimages_but);
        deleteButton = findViewById(R.id.delete_but);
        moveButton = findViewById(R.id.move_images_but);
        shareButton = findViewById(R.id.shareBut);
        addFromPhoneButton = findViewById(R.id.add_from_phone_but);
        addFromCameraButton = findViewById(R.id.add_from_camera_but);
        noFilesImage = findViewById(R.id.imgNoFiles);
        database = new DatabaseHelper(this);
        folderList = getIntent().getStringArrayListExtra("allfolders");
        folderName = getIntent().getStringExtra("foldername");
        coverMap = DeviceInfo.loadCoverData(this);
        getSupportActionBar().setTitle(folderName);
        configureActionBar(getSupportActionBar());
        // Removing the current album keeps it out of the Move targets and lets a rename to the
        // same name pass the duplicate check.
        folderList.remove(folderName);
        updateGridColumns();

        adView = findViewById(R.id.adView);
        AdUtils.loadBannerAd(adView, this);
        // Remembered so the following onResume does not arm the lock because of the interstitial.
        interstitialShown = AdUtils.showInterstitialIfDue(this, preferences, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.image_childlist_hidden_activity_menu, menu);
        editItem = menu.findItem(R.id.clh_edit);
        selectAllItem = menu.findItem(R.id.clh_selectall);
        slideshowItem = menu.findItem(R.id.clh_slideshow);
        doneItem = menu.findItem(R.id.clh_done);
        hideCoverItem = menu.findItem(R.id.clh_hide_album_cover);
        changeCoverItem = menu.findItem(R.id.clh_change_album_cover);
        renameItem = menu.findItem(R.id.clh_rename);

        if (coverMap != null && coverMap.containsKey(folderName)) {
            ArrayList<String> settings = coverMap.get(folderName);
            // Only the flag "0" counts as hidden; any other value shows the cover.
            coverHidden = settings.get(0).equals("0");
        } else {
            coverHidden = false;
        }

        setSelectionMode(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.clh_edit:
                enterSelectionMode();
                break;

            case R.id.clh_slideshow:
                // don't lock the app when user excpects some result from the activity
                lockOnResume = false;
                Intent intent = new Intent(ImageChildListHiddenActivity.this, ImageSlideshowActivity.class);
                // The list is handed to the slideshow through the static DeviceInfo.mediaItems
                // rather than through the intent.
                DeviceInfo.mediaItems = imageList;
                startActivityForResult(intent, 0);
                break;

            case R.id.clh_done:
                // Saves the first marked item as the cover with flag "1", which also makes the
                // cover shown. With nothing marked the tap is ignored and cover mode stays active.
                if (selectedList.size() > 0) {

                    if (coverMap == null) {
                        coverMap = new HashMap<>();
                    }

                    if (coverMap.containsKey(folderName)) {
                        ArrayList<String> settings = coverMap.get(folderName);
                        // The existing list is reused in place; clearing it then adding two
                        // entries keeps the [flag, id] layout.
                        settings.clear();
                        settings.add("1");
                        settings.add(selectedList.get(0).getFileId());
                    } else {
                        ArrayList<String> settings = new ArrayList<>();
                        settings.add("1");
                        settings.add(selectedList.get(0).getFileId());
                        coverMap.put(folderName, settings);
                    }

                    DeviceInfo.saveCoverData(coverMap, this);
                    Toast.makeText(ImageChildListHiddenActivity.this, R.string.cover_image_changed, Toast.LENGTH_SHORT).show();
                    setSelectionMode(false);
                }

                break;

            case R.id.clh_hide_album_cover:
                // Flips coverHidden and writes the matching flag into entry 0. An album with no
                // saved entry gets a new one that uses the first grid item as its cover.
                // setSelectionMode(false) afterwards updates the item title and enables or
                // disables change-cover.
                if (coverHidden) {
                    coverHidden = false;

                    if (coverMap == null) {
                        coverMap = new HashMap<>();
                    }

                    if (coverMap.containsKey(folderName)) {
                        ArrayList<String> settings = coverMap.get(folderName);
                        settings.set(0, "1");
                    } else {
                        ArrayList<String> settings = new ArrayList<>();
                        settings.add("1");
                        settings.add(imageList.get(0).getFileId());
                        coverMap.put(folderName, settings);
                    }

                    DeviceInfo.saveCoverData(coverMap, this);
                    Toast.makeText(ImageChildListHiddenActivity.this, R.string.cover_image_unhided, Toast.LENGTH_SHORT).show();
                } else {
                    coverHidden = true;

                    if (coverMap == null) {
                        coverMap = new HashMap<>();
                    }

                    if (coverMap.containsKey(folderName)) {
                        ArrayList<String> settings = coverMap.get(folderName);
                        settings.set(0, "0");
                    } else {
                        ArrayList<String> settings = new ArrayList<>();
                        settings.add("0");
                        settings.add(imageList.get(0).getFileId());
                        coverMap.put(folderName, settings);
                    }

                    DeviceInfo.saveCoverData(coverMap, this);
                    Toast.makeText(ImageChildListHiddenActivity.this, R.string.cover_image_hided, Toast.LENGTH_SHORT).show();
                }

                setSelectionMode(false);
                break;

            case R.id.clh_change_album_cover:
                // Pre-marks the saved cover when its id is still in the list; if that id is gone,
                // nothing is marked. Without any saved entry the first item is marked.
                if (coverMap != null && coverMap.containsKey(folderName)) {
                    ArrayList<String> settings = coverMap.get(folderName);

                    for (MediaItem file : imageList) {
                        if (file.getFileId().equals(settings.get(1))) {
                            file.setSelected(true);
                            selectedList.add(file);
                            break;
                        }
                    }
                } else {
                    MediaItem file = imageList.get(0);
                    file.setSelected(true);
                    selectedList.add(file);
                }

                enterCoverSelectMode();
                break;

            case R.id.clh_rename:
                // Offers the current name for editing. The new name is trimmed, and it is rejected
                // when it exactly matches another album in folderList. Rows are moved over with
                // updatePathAndType using the escaped old name, and then folderName and the title
                // switch to the new name.
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                input.setText(folderName);
                input.setSelection(folderName.length());
                new AlertDialog.Builder(ImageChildListHiddenActivity.this).setTitle(getString(R.string.rename_album))
                        .setView(input).setPositiveButton(getString(R.string.Ok), (dialog, which) -> {

                    String renameString = input.getText().toString();
                    // An empty field closes the dialog without any change.
                    if (renameString.length() != 0) {
                        if (folderList.contains(renameString.trim())) {
                            Toast.makeText(ImageChildListHiddenActivity.this, getString(R.string.folder_already_exists), Toast.LENGTH_LONG).show();
                        } else {
                            database.updatePathAndType(renameString.trim(), DeviceInfo.escapeQuotes(folderName), "lockedfiles", "image");
                            folderName = renameString.trim();
                            getSupportActionBar().setTitle(folderName);
                        }
                    }

                }).setNegativeButton(getString(R.string.cancel), null).show();
                break;

            case R.id.clh_selectall:
                toggleSelectAll(item);
                break;

            default:
                break;
        }


        return true;
    }

    @Override
    protected void onPause() {
        // If no handler cleared lockOnResume since the last resume, leaving the screen finishes it
        // with result 1234. The flag is then armed again, so each clear covers exactly one pause.
        super.onPause();

        if (lockOnResume) {
            setResult(1234, new Intent());
            finish();
        }

        // reset back to the default one
        lockOnResume = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lock is armed unless an interstitial was just shown, and that exemption is used only
        // once.
        lockOnResume = !interstitialShown;
        interstitialShown = false;

        // The rate dialog is shown at most once, the first time a resumed album has items; a
        // preference records that it has been shown.
        if (imageList.size() > 0 && !preferences.getBoolean("prevent_dialog_showed_first_time", false)) {
            preferences.edit().putBoolean("prevent_dialog_showed_first_time", true).apply();
            new RateDialog(this, preferences, true);
        }
    }

    @Override
    protected void onStart() {
        // Every restart arms the lock, reloads the rows, redraws the grid and leaves any selection
        // mode. setSelectionMode returns early here if the menu does not exist yet.
        super.onStart();
        lockOnResume = true;
        reloadFromDatabase();
        refreshGrid();
        setSelectionMode(false);
        selectedList.clear();
    }

    public void shareButClicked(View v) {
        // Sharing starts only when at least one item is marked.
        if (selectedList.size() == 0)
            return;

        new ShareTask().execute();
    }

    public void unLockButtonClick(View v) {
        confirmUnlock();
    }

    /**
     * A long press is ignored in either selection mode. Otherwise it enters multi-select and marks
     * the pressed item by updating its cell's views directly. Returning true consumes the press,
     * so no click follows it.
     */
    class LongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapter, View v, int position, long id) {
            if (selectMode || coverSelectMode) {
                return true;
            }
            enterSelectionMode();
            MediaItem file = imageList.get(position);
            ImageView indicator = v.findViewById(R.id.multiselect_indicatorImg);
            ImageView dullOverlay = v.findViewById(R.id.dullOverlay);
            indicator.setVisibility(View.VISIBLE);
            dullOverlay.setVisibility(View.VISIBLE);
            Animation zoomIn = AnimationUtils.loadAnimation(ImageChildListHiddenActivity.this, R.anim.zoom_in);
            indicator.setAnimation(zoomIn);
            file.setSelected(true);
            selectedList.add(file);
            updateTitle();
            return true;
        }
    }

    /**
     * Draws one square cell per imageList entry, using the activity's fields directly. getItemId
     * always returns 0.
     */
    public class GridAdapter extends BaseAdapter {
        public LayoutInflater inflater;

        public GridAdapter(Activity activity) {
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return imageList.size();
        }

        public Object getItem(int position) {
            return imageList.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View rowView = convertView;

            // Each cell is inflated once and keeps its child views in a ViewHolder tag, so
            // recycled cells skip repeated findViewById calls.
            if (convertView == null) {
                holder = new ViewHolder();
                rowView = inflater.inflate(R.layout.imagechildlist_items, null);
                holder.parentLayout = rowView.findViewById(R.id.parent_layout);
                holder.thumbnailView = rowView.findViewById(R.id.imageview1);
                holder.multiselectIndicator = rowView.findViewById(R.id.multiselect_indicatorImg);
                holder.selectIndicator = rowView.findViewById(R.id.indicatorImg);
                holder.dullOverlay = rowView.findViewById(R.id.dullOverlay);
                holder.videoPlayIcon = rowView.findViewById(R.id.video_play_icon);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MediaItem file = imageList.get(position);
            // The cell is forced to thumbnailSize so it matches the column width set in
            // updateGridColumns.
            holder.parentLayout.getLayoutParams().width = thumbnailSize;
            holder.parentLayout.getLayoutParams().height = thumbnailSize;
            holder.thumbnailView.setMaxHeight(thumbnailSize);
            holder.thumbnailView.setMaxWidth(thumbnailSize);

            // Each hidden file sits at <vault root>/.innocalvault/<fileId>, and the root is
            // resolved separately for each file.
            String vaultPath = MediaScanner.findVaultRoot(file.getFileId(), ImageChildListHiddenActivity.this);
            String filePath = vaultPath + "/.innocalvault/" + file.getFileId();

            // The signature uses the file's lastModified time, so Glide's cached thumbnail is
            // replaced when the file on disk changes.
            Glide.with(ImageChildListHiddenActivity.this).load(filePath).centerCrop().placeholder(R.drawable.album_placeholder_images)
                    .signature(new StringSignature(String.valueOf(new File(filePath).lastModified())))
                    .into(holder.thumbnailView);



            // Any type other than "image" gets the play icon.
            if (file.getType().equals("image")) {
                holder.videoPlayIcon.setVisibility(View.GONE);
            } else {
                holder.videoPlayIcon.setVisibility(View.VISIBLE);
            }

            // Multi-select uses the check indicator, cover mode uses the single-select indicator,
            // and normal mode hides both together with the dim overlay.
            if (selectMode) {
                holder.selectIndicator.setVisibility(View.GONE);
                if (file.isSelected()) {
                    holder.multiselectIndicator.setVisibility(View.VISIBLE);
                    holder.dullOverlay.setVisibility(View.VISIBLE);
                } else {
                    holder.multiselectIndicator.setVisibility(View.GONE);
                    holder.dullOverlay.setVisibility(View.GONE);
                }
            } else if (coverSelectMode) {
                holder.multiselectIndicator.setVisibility(View.GONE);
                if (file.isSelected()) {
                    holder.selectIndicator.setVisibility(View.VISIBLE);
                    holder.dullOverlay.setVisibility(View.VISIBLE);
                } else {
                    holder.selectIndicator.setVisibility(View.GONE);
                    holder.dullOverlay.setVisibility(View.GONE);
                }
            } else {
                holder.selectIndicator.setVisibility(View.GONE);
                holder.dullOverlay.setVisibility(View.GONE);
                holder.multiselectIndicator.setVisibility(View.GONE);
            }

            return rowView;
        }

        private class ViewHolder {
            ImageView thumbnailView, multiselectIndicator, selectIndicator, dullOverlay, videoPlayIcon;
            RelativeLayout parentLayout;
        }
    }

    /**
     * For each marked item it removes the lockedfiles row. When "trash_enabled" is on, which is
     * the default, the row's fields are copied into trashtable and the file is kept on disk;
     * otherwise the vault file is deleted. Progress text is published as the count so far against
     * the total.
     */
    private class DeleteTask extends AsyncTask<Void, String, Void> {
        private ProgressDialog progressDialog;
        /**
         * Starts at 1 so the first message reads as item 1 of the total.
         */
        private int counter = 1;

        @Override
        protected Void doInBackground(Void... params) {
            for (MediaItem file : selectedList) {
                publishProgress(String.format(getString(R.string.deleting_items), counter++, selectedList.size()));
                database.deleteById("lockedfiles", file.getFileId());

                if (preferences.getBoolean("trash_enabled", true)) {
                    ContentValues values = new ContentValues();
                    values.put("fileid", file.getFileId());
                    values.put("filepath", file.getFilePath());
                    values.put("filename", file.getFileName());
                    values.put("thumbnailpath", file.getThumbnailPath());
                    values.put("type", file.getType());
                    database.insertRow(values, "trashtable");
                } else {
                    String vaultPath = MediaScanner.findVaultRoot(file.getFileId(), ImageChildListHiddenActivity.this);
                    FileOperations.deleteFile(vaultPath + "/.innocalvault/" + file.getFileId());
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dismissDialog(progressDialog);
            Toast.makeText(ImageChildListHiddenActivity.this, getString(R.string.successfully_deleted), Toast.LENGTH_LONG).show();
            selectedList.clear();
            reloadFromDatabase();
            setSelectionMode(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(ImageChildListHiddenActivity.this, null, getString(R.string.deleting));
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (progressDialog != null) {
                progressDialog.setMessage(values[0]);
            }
        }
    }

    /**
     * In multi-select a tap toggles the item and updates its cell directly. In cover mode it moves
     * the single mark. In normal mode it opens an image in ImageViewerActivity or hands a video to
     * an external player.
     */
    private class ClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
            MediaItem file = imageList.get(position);
            ImageView indicator = v.findViewById(R.id.multiselect_indicatorImg);
            ImageView dullOverlay = v.findViewById(R.id.dullOverlay);

            if (selectMode) {
                if (file.isSelected()) {
                    file.setSelected(false);
                    indicator.setVisibility(View.GONE);
                    dullOverlay.setVisibility(View.GONE);
                    selectedList.remove(file);
                } else {
                    file.setSelected(true);
                    indicator.setVisibility(View.VISIBLE);
                    dullOverlay.setVisibility(View.VISIBLE);
                    Animation zoomIn = AnimationUtils.loadAnimation(ImageChildListHiddenActivity.this, R.anim.zoom_in);
                    indicator.setAnimation(zoomIn);
                    selectedList.add(file);
                }

                updateTitle();
            } else if (coverSelectMode) {
                // Tapping the item that is already the cover does nothing. Otherwise the previous
                // pick is unmarked and replaced.
                if (!file.isSelected()) {
                    file.setSelected(true);

                    if (selectedList.size() > 0) {
                        selectedList.get(0).setSelected(false);
                    }

                    selectedList.clear();
                    selectedList.add(file);
                    // The whole grid is notified because the previously marked cell also has to
                    // redraw.
                    gridAdapter.notifyDataSetChanged();
                }
            } else {
                if (file.getType().equals("image")) {
                    // don't lock the app unless activity returns any result
                    lockOnResume = false;
                    Intent photoView = new Intent(ImageChildListHiddenActivity.this, ImageViewerActivity.class);
                    DeviceInfo.mediaItems = imageList;
                    photoView.putStringArrayListExtra("allfolders", folderList);
                    // The position comes from positionMap, so it counts only the images before
                    // this one.
                    photoView.putExtra("position", positionMap.get(file.getFileId()));
                    startActivityForResult(photoView, 0);
                } else {
                    // don't lock the app unless activity returns result
                    lockOnResume = false;
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    String vaultPath = MediaScanner.findVaultRoot(file.getFileId(), ImageChildListHiddenActivity.this);
                    File videoFile = new File(vaultPath + "/.innocalvault/" + file.getFileId());
                    // Videos open through a content URI with a read grant, so the external player
                    // can read the vault file.
                    intent.setDataAndType(DeviceInfo.contentUri(ImageChildListHiddenActivity.this, videoFile), "video/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                }
            }
        }

    }

    /**
     * Copies each marked file from the vault into DeviceInfo.shareDir under its stored file name
     * and collects content URIs for the copies. It then opens a chooser with ACTION_SEND_MULTIPLE
     * and a read grant. An item is skipped when shareDir is not a directory and cannot be created.
     */
    private class ShareTask extends AsyncTask<Void, Void, ArrayList<Uri>> {

        private ProgressDialog progressDialog;

        @Override
        protected ArrayList<Uri> doInBackground(Void... params) {

            ArrayList<Uri> uris = new ArrayList<>();

            for (MediaItem file : selectedList) {
                String vaultPath = MediaScanner.findVaultRoot(file.getFileId(), ImageChildListHiddenActivity.this);
                File dir = new File(DeviceInfo.shareDir);
                // mkdirs returns false when the folder already exists, so isDirectory tells that
                // case apart from a real failure.
                if (!dir.mkdirs() && !dir.isDirectory()) {
                    continue;
                }

                FileOperations.copyFile(vaultPath + "/.innocalvault/" + file.getFileId(), DeviceInfo.shareDir + "/" + file.getFileName());
                Uri uri = DeviceInfo.contentUri(ImageChildListHiddenActivity.this, new File(DeviceInfo.shareDir + "/" + file.getFileName()));
                uris.add(uri);
            }

            return uris;
        }

        @Override
        protected void onPostExecute(ArrayList<Uri> result) {
            super.onPostExecute(result);
            dismissDialog(progressDialog);
            // Cleared so that opening the chooser does not make onPause finish the activity.
            lockOnResume = false;
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, result);
            shareIntent.setType("*/*");
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(ImageChildListHiddenActivity.this, null, getString(R.string.loading));
        }
    }

    private class UnlockTask extends AsyncTask<Void, String, Void> {

        private LoadingDialog loadingDialog;
        private int counter = 1;
        private int unlocked = 0;

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Thread.sleep(2000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (MediaItem file : selectedList) {
                publishProgress(String.format(getString(R.string.unlocking_items), counter++, selectedList.size()));
                String vaultPath = MediaScanner.findVaultRoot(file.getFileId(), ImageChildListHiddenActivity.this);
                File dir = new File(vaultPath + "/Vault_unlocked_files" + "/" + file.getFilePath());

                // Creates the parent folder and then the album folder. The second exists check
                // skips the item if that creation failed.
                if (!dir.exists()) {
                    FileOperations.ensureDirectory(new File(vaultPath + "/Vault_unlocked_files"));
                    FileOperations.ensureDirectory(new File(vaultPath + "/Vault_unlocked_files" + "/" + file.getFilePath()));
                }

                if (dir.exists()) {

                    boolean moved = FileOperations.moveFile(vaultPath + "/.innocalvault/" + file.getFileId(), vaultPath + "/Vault_unlocked_files" + "/"
                            + file.getFilePath() + "/" + file.getFileName());

                    // A failed move keeps the row, so that item stays in the album after the
                    // reload.
                    if (moved) {
                        unlocked++;
                        database.deleteById("lockedfiles", file.getFileId());
                        DeviceInfo.scanMediaFile(ImageChildListHiddenActivity.this, vaultPath + "/Vault_unlocked_files" + "/" + file.getFilePath() + "/" + file.getFileName());
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (loadingDialog != null) {
                // When the loading dialog exists, the toast and refresh wait for its success step
                // to call back.
                loadingDialog.showSuccess(this::showUnlockedToast);
            } else {
                showUnlockedToast();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog(ImageChildListHiddenActivity.this);
            loadingDialog.setOwnerActivity(ImageChildListHiddenActivity.this);
            loadingDialog.initAndShow();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (loadingDialog != null) {
                loadingDialog.setMessage(values[0]);
            }
        }

        /**
         * The success toast appears only when every marked item was moved; a partial unlock shows
         * no toast. In both cases the selection is cleared, the list reloaded and normal mode
         * restored.
         */
        private void showUnlockedToast() {
            if (unlocked == selectedList.size())
                Toast.makeText(ImageChildListHiddenActivity.this, getString(R.string.successfully_unlocked), Toast.LENGTH_LONG).show();
            selectedList.clear();
            reloadFromDatabase();
            setSelectionMode(false);
        }
    }

}
