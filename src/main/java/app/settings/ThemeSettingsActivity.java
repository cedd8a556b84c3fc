/*
 * Lets the user pick an app theme number from twelve header buttons and a lock-screen background
 * from a grid below them. loadThemes rebuilds themeItems with eleven built-in drawables, then
 * image files found under DeviceInfo.themesPath, then an upload tile, and marks the item that
 * matches the saved lock-screen theme. refreshGrid then creates ThemeAdapter once or asks it to
 * redraw, and every change runs these two in that order. configureGrid sizes the cells before any
 * are inflated. lockOnResume is set in onStart and onResume and checked in onPause: leaving the
 * screen finishes it with result 1234 unless a path that opens another screen cleared the flag
 * first.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.gms.ads.AdView;
import com.orhanobut.logger.Logger;
import com.theartofdev.edmodo.cropper.CropImage;

import inno.calculator.vault.R;

import java.io.File;
import java.util.ArrayList;

import kk.commonutils.AdUtils;
import kk.commonutils.DeviceInfo;
import kk.commonutils.DeviceUtils;
import kk.commonutils.FontUtils;
import kk.commonutils.HeaderGridView;
import kk.commonutils.ThemeUtils;
import kk.gallerylock.BaseActivity;

public class ThemeSettingsActivity extends BaseActivity {

    private HeaderGridView imageGrid;
    /**
     * Cell size in pixels, set by configureGrid and read when ThemeAdapter inflates a cell.
     */
    private float columnWidth, itemHeight;
    private AdView adView;
    private int deviceModel;
    private DisplayMetrics displayMetrics;

    private ThemeAdapter adapter;

    private TextView titleView;
    private boolean wasAdShown = false;
    private static final int[] themeButtonIds = {R.id.theme1_but, R.id.theme2_but, R.id.theme3_but, R.id.theme4_but, R.id.theme5_but, R.id.theme6_but, R.id.theme7_but, R.id.theme8_but, R.id.theme9_but, R.id.theme10_but, R.id.theme11_but, R.id.theme12_but};
    /**
     * Filled in onCreate from the header, one per id in themeButtonIds, in the same order.
     */
    private ImageView[] checkIcons = new ImageView[themeButtonIds.length];
    /**
     * Path of the file the cropper is asked to write; onActivityResult reads it back when the crop
     * returns.
     */
    private static String tempFilePath;
    private ArrayList<ThemeItem> themeItems= new ArrayList<>();



    /**
     * Splits the screen width into 4 columns in landscape and 3 in portrait, but only for DPI
     * scales 1 to 3. Other scales leave columnWidth and the column count as they were, and
     * columnWidth starts at 0. The width division is integer, so any remainder is dropped. Height
     * keeps the theme_overlay drawable's aspect ratio: with width 1080 in portrait, columnWidth is
     * 360, and an overlay of 200 by 400 gives itemHeight 360 * 400 / 200 = 720.
     */
    private void configureGrid() {
        deviceModel = DeviceInfo.getDpiScale(this);
        displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Logger.i("deviceModel :: " + deviceModel);
        if (DeviceUtils.isLandscape()) {
            if (deviceModel == 1 || deviceModel == 2 || deviceModel == 3) {
                columnWidth = displayMetrics.widthPixels / 4;
                imageGrid.setNumColumns(4);
            }
        } else {
            if (deviceModel == 1 || deviceModel == 2 || deviceModel == 3) {
                columnWidth = displayMetrics.widthPixels / 3;
                imageGrid.setNumColumns(3);
            }
        }

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.theme_overlay);
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        itemHeight = (columnWidth * originalHeight) / originalWidth;
        imageGrid.setColumnWidth((int) columnWidth);

    }




    /**
     * selectedTheme is zero-based. Every icon is cleared and only that index gets the tick, so an
     * index outside 0..11 leaves none ticked.
     */
    private void highlightSelected(int selectedTheme) {
        for (int i = 0; i < themeButtonIds.length; i++) {
            checkIcons[i].setImageBitmap(null);
            if (i == selectedTheme) {
                checkIcons[i].setImageResource(R.drawable.ic_tic);
            }
        }
    }

    private void onThemeClicked(ThemeItem selectedThemeItem, View v) {
        // -11 marks the trailing tile that lets the user add an own image
        if (selectedThemeItem.getResourceId() == -11) {
            // Cleared so that opening the cropper does not make onPause finish this screen.
            lockOnResume=false;

            File filePath = new File(DeviceInfo.themesPath);
            filePath.mkdirs();

            // Each upload gets a new file named by the current time in milliseconds inside the
            // themes folder, which is created just above if absent.
            tempFilePath = DeviceInfo.themesPath + "/" + System.currentTimeMillis();
            Logger.i("temp_filename 111111 :: " + tempFilePath);
            Uri imageUri = Uri.fromFile(new File(tempFilePath));
            CropImage.activity().setOutputUri(imageUri).start(this);


        } else {

            // Tapping the theme that is already selected clears the lock-screen theme instead, so
            // each tile toggles. User images are saved by path with resource id -1; built-ins are
            // saved by resource id with an empty path.
            if (selectedThemeItem.isUserDefined()) {
                if (!selectedThemeItem.isSelected()) {
                    ThemeUtils.saveLockScreenTheme(preferences, ThemeUtils.LockScreenThemeType.USER_DEFINED, -1, selectedThemeItem.getPath());
                } else {
                    ThemeUtils.clearLockScreenTheme(preferences);
                }
            } else {
                if (!selectedThemeItem.isSelected()) {
                    ThemeUtils.saveLockScreenTheme(preferences, ThemeUtils.LockScreenThemeType.PRE_DEFINED, selectedThemeItem.getResourceId(), "");
                } else {
                    ThemeUtils.clearLockScreenTheme(preferences);
                }
            }

            // Rebuilding the list re-reads the saved theme into each item's selected flag before
            // the grid redraws.
            loadThemes();
            refreshGrid();
        }
    }

    private void refreshGrid() {

        Logger.i("updateGridView");
        // Only the first call builds and attaches the adapter; later calls just redraw from
        // themeItems, which the adapter reads directly.
        if (adapter == null) {
            adapter = new ThemeAdapter(ThemeSettingsActivity.this);
            imageGrid.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Order matters because the adapter treats the last position as the upload tile. The -11 item
     * is therefore appended after the eleven built-ins and any files, and the files come in
     * whatever order listFiles returns.
     */
    private void loadThemes() {
        themeItems.clear();



		themeItems.add(new ThemeItem(R.drawable.img_1,false));
		themeItems.add(new ThemeItem(R.drawable.img_2,false));
		themeItems.add(new ThemeItem(R.drawable.img_3,false));
		themeItems.add(new ThemeItem(R.drawable.img_4,false));
		themeItems.add(new ThemeItem(R.drawable.img_5,false));
		themeItems.add(new ThemeItem(R.drawable.img_6,false));
		themeItems.add(new ThemeItem(R.drawable.img_7,false));
		themeItems.add(new ThemeItem(R.drawable.img_8,false));
		themeItems.add(new ThemeItem(R.drawable.img_9,false));
		themeItems.add(new ThemeItem(R.drawable.img_10,false));
		themeItems.add(new ThemeItem(R.drawable.img_11,false));


        // A failure while listing the folder is only logged, which leaves the built-ins; the
        // upload tile is still added below.
        try {
            File themesLocation = new File(DeviceInfo.themesPath);
            if (themesLocation.exists()) {
                File[] allFiles = themesLocation.listFiles();
                if (allFiles != null && allFiles.length > 0) {
                    for (File aFile : allFiles) {
                        ThemeItem additionalTheme = new ThemeItem();
                        additionalTheme.setPath(aFile.getAbsolutePath());
                        additionalTheme.setUserDefined(true);
                        themeItems.add(additionalTheme);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        themeItems.add(new ThemeItem(-11, false));


        Logger.i("ThemeUtils.LockScreenTheme.USER_DEFINED.ordinal() :: "+ThemeUtils.LockScreenThemeType.USER_DEFINED.ordinal());

        // The saved type picks the match rule: a user image matches by path, anything else by
        // resource id. isUserDefined is tested first so getPath is never called on built-ins,
        // whose path is null. In the id branch user images hold id 0, so with the default -1
        // nothing is selected.
        if (preferences.getInt("lock_screen_theme_type", -1) == ThemeUtils.LockScreenThemeType.USER_DEFINED.ordinal()) {
            Logger.i("true 111111111");
            for (ThemeItem item : themeItems) {
                if (!item.isUserDefined() || !item.getPath().equals(preferences.getString("lock_screen_theme_path", "nothing"))) {
                    item.setSelected(false);
                    continue;
                }
                item.setSelected(true);
            }

        } else {
            for (ThemeItem item : themeItems) {
                if (item.getResourceId() != preferences.getInt("lock_screen_theme_resource_id", -1)) {
                    item.setSelected(false);
                    continue;
                }
                item.setSelected(true);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful crop saves the new file as the selected user theme; a cancelled crop
        // changes nothing.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                ThemeUtils.saveLockScreenTheme(preferences, ThemeUtils.LockScreenThemeType.USER_DEFINED, -1, tempFilePath);
                loadThemes();
                refreshGrid();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes columns and cell size for the new orientation, then redraws.
        configureGrid();
        refreshGrid();
    }

    @Override
    protected void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.theme_settings_activity);
        Toolbar myToolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(myToolbar);
        titleView = (TextView) findViewById(R.id.topbar_title);
        final Typeface typeface = FontUtils.getTypeface();
        titleView.setTypeface(typeface);

        ActionBar actionBar = getSupportActionBar();
        // Enabling Up / Back navigation
        ThemeSettingsActivity.this.configureActionBar(actionBar);
        titleView.setText(getString(R.string.theme));
        imageGrid = (HeaderGridView) findViewById(R.id.imageGrid);
        LinearLayout header = (LinearLayout) LinearLayout.inflate(this, R.layout.theme_settings_activity_header, null);
        // The header holding the twelve theme buttons becomes the grid's first row.
        imageGrid.addHeaderView(header);

        adView = (AdView) findViewById(R.id.adView);
        AdUtils.loadBannerAd(adView, this);

        for (int i = 0; i < themeButtonIds.length; i++) {
            checkIcons[i] = (ImageView) header.findViewById(themeButtonIds[i]);
            final int position = i;
            checkIcons[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Saves theme number position + 1, so stored numbers are one-based, and
                    // recreate() rebuilds the screen under the new theme. lockOnResume is cleared
                    // first so the pause caused by recreating does not finish the activity with
                    // the lock result.
                    DeviceInfo.themeChanged = true;
                    ThemeUtils.setCurrentTheme(ThemeSettingsActivity.this, preferences, (position + 1));
                    highlightSelected(position);
                    ThemeSettingsActivity.this.lockOnResume = false;
                    recreate();
                }
            });
        }
        // Converts the stored one-based number back to the zero-based icon index.
        highlightSelected(ThemeUtils.getCurrentThemeNumber(this, preferences) - 1);

        // Items are loaded and cell sizes computed before refreshGrid attaches the adapter, so the
        // first cells inflate with both data and size in place.
        loadThemes();
        configureGrid();
        refreshGrid();
        // Remembered so onResume can skip the lock once when an interstitial was shown.
        wasAdShown = AdUtils.showInterstitialIfDue(this, preferences, false);
    }


    private class ThemeAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ThemeAdapter(Activity context) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return themeItems.size();
        }

        @Override
        public Object getItem(int position) {
            return themeItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        private class ViewHolder {
            CardView parentLayout;
            ImageView backgroundView;
            ImageView overlayView;
            ImageView selectedTick;
            ImageView deleteView;
        }

        /**
         * Reuses cells through ViewHolder, and the cell size is applied only when a cell is first
         * inflated. There are three kinds of cell: the last position shows the upload image, user
         * images get a delete button, and built-ins show their drawable.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            View view = convertView;
            if (convertView == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.theme_settings_activity_items, null);
                holder.parentLayout = (CardView) view.findViewById(R.id.parent_layout);
                holder.backgroundView = (ImageView) view.findViewById(R.id.imageview_background1);
                holder.overlayView = (ImageView) view.findViewById(R.id.theme_top_overlay);
                holder.selectedTick = (ImageView) view.findViewById(R.id.selected_tic);
                holder.deleteView = (ImageView) view.findViewById(R.id.theme_delete);

                holder.parentLayout.getLayoutParams().width = (int) columnWidth;
                holder.parentLayout.getLayoutParams().height = (int) itemHeight;

                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ThemeItem item = themeItems.get(position);


            if (position == themeItems.size() - 1) {
                Glide.with(ThemeSettingsActivity.this).load(R.drawable.theme_upload).centerCrop().into(holder.backgroundView);
                holder.deleteView.setVisibility(View.GONE);
            } else if (item.isUserDefined()) {
                // The signature uses the file's modification time, so Glide reloads when the file
                // at the same path changes instead of showing a cached image.
                Glide.with(ThemeSettingsActivity.this).load(new File(item.getPath())).signature(new StringSignature(String.valueOf(new File(item.getPath()).lastModified()))).centerCrop().into(holder.backgroundView);
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ThemeSettingsActivity.this);
                        builder.setMessage("Sure? Do you want to remove this?");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The saved theme is cleared before the file is deleted, so a
                                // selected image does not stay saved after removal; the list is
                                // then rebuilt from the folder.
                                if (item.isSelected()) {
                                    ThemeUtils.clearLockScreenTheme(preferences);
                                }
                                new File(item.getPath()).delete();
                                loadThemes();
                                refreshGrid();
                            }
                        });
                        builder.setNegativeButton("Cancel", null);
                        builder.create().show();

                    }
                });
            } else {
                Glide.with(ThemeSettingsActivity.this).load(item.getResourceId()).centerCrop().into(holder.backgroundView);
                holder.deleteView.setVisibility(View.GONE);
            }


            if (item.isSelected()) {
                holder.selectedTick.setVisibility(View.VISIBLE);
            } else {
                holder.selectedTick.setVisibility(View.GONE);
            }
            // The upload tile hides its overlay and takes clicks on the background; other cells
            // take clicks on the visible overlay.
            if (themeItems.size() - 1 == position) {
                holder.overlayView.setVisibility(View.INVISIBLE);
                holder.backgroundView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onThemeClicked(item, v);
                    }

                });
            } else {
                holder.overlayView.setVisibility(View.VISIBLE);
                holder.overlayView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onThemeClicked(item, v);
                    }

                });
            }
            return view;
        }
    }

    /**
     * A grid entry: built-ins carry a drawable id and user images a file path. The no-argument
     * constructor leaves resourceId 0 and path null, and loadThemes sets selected.
     */
    private class ThemeItem{
        private int resourceId;
        private boolean userDefined;
        private String path;
        private boolean selected;

        public ThemeItem() {
        }

        public ThemeItem(int resourceId,boolean userDefined) {
            this.resourceId=resourceId;
            this.userDefined = userDefined;
        }

        public int getResourceId() {
            return resourceId;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public String getPath() {
            return path;
        }

        public void setUserDefined(boolean userDefined) {
            this.userDefined = userDefined;
        }

        public boolean isSelected() {
            return selected;
        }

        public boolean isUserDefined() {
            return userDefined;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
        }

        // Returns true for every item, home included, which also finishes the screen.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishes with result 1234 when the flag is still set, then sets it again so a clear only
        // covers one pause.
        if (lockOnResume) {
            setResult(1234, new Intent());
            finish();
        }
        lockOnResume = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // After an interstitial the flag starts off, so returning from the ad does not finish the
        // screen; wasAdShown is reset so this happens only once.
        lockOnResume = !wasAdShown;
        wasAdShown = false;
    }


    @Override
    public void onStart() {
        super.onStart();

        // Set on each start; onResume then decides from wasAdShown.
        lockOnResume = true;
    }


}
