/*
 * Scans the device for media, groups the files into one album per parent folder, and shows the
 * albums as a grid of captioned thumbnails. LoadAlbumsTask runs the scan and grouping off the UI
 * thread, then builds the adapter. Tapping an album's thumbnail hands its items to
 * ImageChildListActivity through the static DeviceInfo.mediaItems and starts it for a result.
 * Result 1111 closes this screen, and 1234 closes it while passing 1234 on to its own caller.
 */
package kk.image.imagelocker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.gms.ads.AdView;

import inno.calculator.vault.R;

import java.io.File;
import java.util.ArrayList;

import data.model.Album;
import data.model.MediaItem;
import kk.commonutils.AdUtils;
import kk.commonutils.DeviceInfo;
import kk.commonutils.DeviceUtils;
import kk.gallerylock.BaseActivity;
import kk.image.utils.MediaScanner;

public class ImageListActivity extends BaseActivity {

    private GridView gridView;
    private AlbumAdapter albumAdapter;
    private MediaScanner mediaScanner;
    private ProgressBar progressBar;

    /**
     * Paths of all media files found by the last scan.
     */
    private ArrayList<String> mediaPaths = new ArrayList<String>();
    /**
     * Folder paths from the scan; entry i matches albums entry i.
     */
    private ArrayList<String> folderPaths = new ArrayList<String>();
    /**
     * One album per folder path, in the same order as folderPaths.
     */
    private ArrayList<Album> albums = new ArrayList<Album>();
    /**
     * The folder extra from the caller, forwarded to the child screen as outputFolder.
     */
    private String folderName;
    private AdView adView;
    private int columnWidth;
    private int spacing;
    private int columnMode;
    private DisplayMetrics displayMetrics;
    private boolean adLoaded = false;

    /**
     * In portrait, DPI scale 1 uses half the width and scales 2 and 3 a third; landscape uses a
     * third or a quarter, and other scales keep the previous columnWidth. A tenth of that becomes
     * spacing, and a third of the spacing is cut from the cell. For example, 1080 px portrait at
     * scale 1 gives 540, spacing 54, a cell of 540 - 18 = 522, and vertical spacing 54 / 4 = 13
     * with integer division.
     */
    private void setupGridColumns() {
        columnMode = DeviceInfo.getDpiScale(this);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        if (DeviceUtils.isLandscape()) {
            if (columnMode == 1) {
                columnWidth = displayMetrics.widthPixels / 3;
            } else if (columnMode == 2 || columnMode == 3) {
                columnWidth = displayMetrics.widthPixels / 4;
            }
        } else {
            if (columnMode == 1) {
                columnWidth = displayMetrics.widthPixels / 2;
            } else if (columnMode == 2 || columnMode == 3) {
                columnWidth = displayMetrics.widthPixels / 3;
            }
        }
        spacing = columnWidth / 10;
        columnWidth = columnWidth - (spacing / 3);
        gridView.setColumnWidth(columnWidth);
        gridView.setVerticalSpacing(spacing / 4);
    }

    private void openAlbum(Album album) {
        // Clears the flag so that the pause caused by starting the child does not finish this
        // screen.
        lockOnResume = false;
        Intent intent = new Intent(ImageListActivity.this, ImageChildListActivity.class);
        // The child takes this list in its LoadMediaTask and nulls the static field; the album's
        // name becomes the child's title.
        DeviceInfo.mediaItems = album.getItems();
        intent.putExtra("foldername", album.getName());
        intent.putExtra("outputFolder", folderName);
        startActivityForResult(intent, 0);
    }

    /**
     * Runs on the background thread. It first builds one empty album per folder path, named by the
     * last path segment, so ".../DCIM/Camera" gives "Camera". The new list replaces albums on the UI
     * thread.
     */
    private void loadAlbums() {
        mediaPaths = mediaScanner.getMediaFiles();
        folderPaths = mediaScanner.getFolderPaths();
        final ArrayList<Album> albums = new ArrayList<Album>();

        for (String folderPath : folderPaths) {
            Album album = new Album();
            String name = folderPath.substring(folderPath.lastIndexOf("/") + 1);
            album.setName(name);
            album.setItems(new ArrayList<MediaItem>());
            albums.add(album);
        }

        // group every media file under the album of its parent folder
        for (String mediaPath : mediaPaths) {
            File mediaFile = new File(mediaPath);
            MediaItem mediaItem = new MediaItem();
            // filePath holds the full path, fileName the file name, and thumbnailPath a fixed value that
            // the lock task later stores as thumbnailpath.
            mediaItem.setFilePath(mediaPath);
            mediaItem.setThumbnailPath("/.thumbnails/");
            mediaItem.setFileName(mediaFile.getName());
            String fileFolderPath = mediaFile.getParent();
            // The parent path must match a folderPaths entry exactly; the index found selects the
            // album because both lists share the same order.
            int folderIndex = folderPaths.indexOf(fileFolderPath);
            Album folder = albums.get(folderIndex);
            folder.getItems().add(mediaItem);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageListActivity.this.albums = albums;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1111 comes from the child after locking, so this screen closes too.
        if (resultCode == 1111) {
            finish();
        }
        // 1234 means a pause ended the child; it is passed up the same way.
        if (resultCode == 1234) {
            setResult(1234, new Intent());
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation recomputes the cell sizes and rebinds the tiles so that they take the new
        // width.
        setupGridColumns();
        refreshGrid();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagelist_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
        gridView = (GridView) findViewById(R.id.imageGrid);
        progressBar = (ProgressBar) findViewById(R.id.loading_progress);
        folderName = getIntent().getStringExtra("folder");
        configureActionBar(getSupportActionBar());
        getSupportActionBar().setTitle(getString(R.string.phone_sdcard_images));
        mediaScanner = new MediaScanner();
        new LoadAlbumsTask().execute();
        setupGridColumns();
        adView = (AdView) findViewById(R.id.adView);
        AdUtils.loadBannerAd(adView, this);
        adLoaded = AdUtils.showInterstitialIfDue(this, preferences, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes directly without going through onBackPressed.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A pause with the flag set, such as leaving the app, ends this screen with 1234;
        // openAlbum clears the flag first so that opening an album does not.
        if (lockOnResume) {
            setResult(1234, new Intent());
            finish();
        }
        lockOnResume = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from the interstitial shown in onCreate skips the lock for this one cycle
        // only.
        lockOnResume = !adLoaded;
        adLoaded = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        lockOnResume = true;
    }

    private void refreshGrid() {
        if (albumAdapter == null) {
            albumAdapter = new AlbumAdapter(this);
            gridView.setAdapter(albumAdapter);
        } else {
            albumAdapter.notifyDataSetChanged();
        }
    }

    /**
     * One tile per album, showing its name, its item count and its first item's thumbnail.
     */
    private class AlbumAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public AlbumAdapter(Activity activity) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return albums.size();
        }

        @Override
        public Object getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AlbumViewHolder holder;
            if (convertView == null) {
                holder = new AlbumViewHolder();
                convertView = inflater.inflate(R.layout.imagelist_items, null);
                holder.overallParent = (RelativeLayout) convertView.findViewById(R.id.overall_relative_parent);
                holder.imageParent = (RelativeLayout) convertView.findViewById(R.id.image_relative_parent);
                holder.thumbnail = (ImageView) convertView.findViewById(R.id.imageview1);
                holder.folderNameView = (TextView) convertView.findViewById(R.id.folderNameDisplay);
                holder.countView = (TextView) convertView.findViewById(R.id.countDisplay);
                holder.moreButton = (ImageView) convertView.findViewById(R.id.albumMoreBut);
                holder.moreButton.setVisibility(View.GONE);

                convertView.setTag(holder);
            } else {
                holder = (AlbumViewHolder)convertView.getTag();
            }
            final Album album = albums.get(position);
            holder.folderNameView.setText(album.getName());
            holder.countView.setText(album.getItems().size() + "");

            // Sizes are set on every bind so that recycled tiles follow the current columnWidth.
            holder.overallParent.getLayoutParams().width = columnWidth;
            holder.imageParent.getLayoutParams().width = columnWidth;
            holder.imageParent.getLayoutParams().height = columnWidth;
            holder.thumbnail.getLayoutParams().width = columnWidth;
            holder.thumbnail.getLayoutParams().height = columnWidth;
            holder.thumbnail.setMaxHeight(columnWidth);
            holder.thumbnail.setMaxWidth(columnWidth);

            // Uses the album's first item. The file's last-modified time in the cache key reloads
            // the thumbnail when that file changes.
            Glide.with(ImageListActivity.this).load(album.getItems().get(0).getFilePath()).centerCrop().placeholder(R.drawable.album_placeholder_images).signature(new StringSignature(String.valueOf(new File(album.getItems().get(0).getFilePath()).lastModified()))).into(holder.thumbnail);
            // The listener is replaced on every bind so that a recycled tile opens the album now
            // at this position; only the thumbnail responds, not the whole tile.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAlbum(album);
                }
            });

            return convertView;
        }

        private class AlbumViewHolder {
            RelativeLayout overallParent;
            RelativeLayout imageParent;
            ImageView thumbnail;
            TextView folderNameView;
            TextView countView;
            ImageView moreButton;
        }
    }

    /**
     * The adapter is normally first attached in onPostExecute, after loadAlbums has filled
     * folderPaths and handed the new albums list to the UI thread.
     */
    private class LoadAlbumsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            loadAlbums();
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
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
