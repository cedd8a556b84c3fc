package kk.commonutils;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import data.model.MediaItem;
import kk.gallerylock.MyApplication;

/**
 * Static device and vault helpers shared by the screens: the vault folders, the list of items
 * handed from one screen to the next, the screen size bucket, album cover data, media-store calls
 * and the premium licence status.
 */
public final class DeviceInfo {

    /** The vault folder on the primary storage root; locked files are kept here under their fileid. */
    public static String appDataDir;
    /** Plain copies made for sharing. */
    public static String shareDir;
    /** Where unlocked files are put back, below each storage root. */
    public static String unlockedDir;
    /** The user's own lock-screen images. */
    public static String themesPath;

    /** The items one screen hands to the screen it starts (read and cleared by the receiver). */
    public static ArrayList<MediaItem> mediaItems;

    /** Set when the theme changed, so the screens restart themselves to apply it. */
    public static boolean themeChanged;

    static {
        initFolders();
    }

    private DeviceInfo() {
    }

    /** Sets the folder paths from the primary storage root and creates the vault folder when missing. */
    public static void initFolders() {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        appDataDir = root + "/.innocalvault";
        shareDir = root + "/Vault_shared_files";
        unlockedDir = root + "/Vault_unlocked_files";
        themesPath = appDataDir + "/themes";
        File dir = new File(appDataDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /** Screen size bucket: 1 for phones, 2 for large screens (7"), 3 for extra large (10"). */
    public static int getDpiScale(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return 3;
        } else if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return 2;
        }
        return 1;
    }

    /** Doubles single quotes so the value can stand inside an SQL string literal. */
    public static String escapeQuotes(String value) {
        return value.replace("'", "''");
    }

    /** Saves the album cover map: album name -> ["1" shown / "0" hidden, cover fileid]. */
    public static void saveCoverData(HashMap<String, ArrayList<String>> coverMap, Context context) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                    new File(context.getFilesDir(), "cover_data")));
            out.writeObject(coverMap);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The saved album cover map, or null when none was saved or it cannot be read. */
    @SuppressWarnings("unchecked")
    public static HashMap<String, ArrayList<String>> loadCoverData(Context context) {
        File file = new File(context.getFilesDir(), "cover_data");
        if (!file.exists()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            HashMap<String, ArrayList<String>> coverMap = (HashMap<String, ArrayList<String>>) in.readObject();
            in.close();
            return coverMap;
        } catch (Exception e) {
            return null;
        }
    }

    /** The video's length as "m:ss" (or "h:mm:ss"); "" when it cannot be read. */
    public static String getVideoDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (millis == null) {
                return "";
            }
            long seconds = Long.parseLong(millis) / 1000;
            long hours = seconds / 3600;
            if (hours > 0) {
                return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
            }
            return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
        } catch (Exception e) {
            return "";
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** A readable size, e.g. 1536 -> "1.5 KB". */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = -1;
        do {
            size /= 1024;
            unit++;
        } while (size >= 1024 && unit < units.length - 1);
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /**
     * The content URI that another app (camera, share target, player) is given for a file below
     * appDataDir or shareDir; the app's FileProvider serves it (manifest, res/xml/file_paths.xml).
     */
    public static Uri contentUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    /** Asks the media store to index the file, so it shows in the gallery. */
    public static void scanMediaFile(Context context, String path) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    /** The media-store entry of the file at path, or null when it has none. */
    public static Uri resolveMedia(String path) {
        Uri filesUri = MediaStore.Files.getContentUri("external");
        Cursor cursor = MyApplication.getInstance().getContentResolver().query(filesUri,
                new String[]{MediaStore.Files.FileColumns._ID},
                MediaStore.Files.FileColumns.DATA + "=?", new String[]{path}, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? ContentUris.withAppendedId(filesUri, cursor.getLong(0)) : null;
        } finally {
            cursor.close();
        }
    }

    /** Removes the media-store entry, so a file moved into the vault leaves the gallery. */
    public static void removeFromGallery(Context context, Uri mediaUri) {
        if (mediaUri != null) {
            context.getContentResolver().delete(mediaUri, null, null);
        }
    }

    /** Whether a network connection is up. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The text followed by the folder unlocked files go to, that folder in bold. */
    public static CharSequence formatText(String text) {
        return Html.fromHtml(TextUtils.htmlEncode(text) + " <b>" + TextUtils.htmlEncode(unlockedDir) + "</b>");
    }

    /** "Success" once the premium item has been bought through the billing service. */
    public static String getLicenseStatus(Context context) {
        return PurchaseManager.isPremiumPurchased(context) ? "Success" : "Failed";
    }
}
