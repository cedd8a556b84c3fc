package kk.image.imagelocker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import androidx.core.content.FileProvider;
import kk.commonutils.DatabaseHelper;
import kk.commonutils.DeviceInfo;

/** Shared set-up for the vault file tests: storage, media store, direct AsyncTasks, DB seeding. */
public class VaultTestSupport {
    public static Application app;
    public static File ext;
    public static FakeMediaStore media;

    public static void setUpVault() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ext = Environment.getExternalStorageDirectory();
        DeviceInfo.initFolders();
        media = FakeMediaStore.install();
        // doInBackground runs at once; onProgressUpdate/onPostExecute are posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        forgetFileProviderRoots();
    }

    /** FileProvider caches the storage root it first saw in a static map; each test has its own root. */
    public static void forgetFileProviderRoots() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A lockedfiles row plus its vault file <root>/.innocalvault/<fileid>. */
    public static File lockFile(String id, String album, String name, String type) throws Exception {
        File f = new File(ext, ".innocalvault/" + id);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(id.getBytes());
        }
        ContentValues v = new ContentValues();
        v.put("fileid", id);
        v.put("filepath", album);
        v.put("filename", name);
        v.put("thumbnailpath", "");
        v.put("type", type);
        new DatabaseHelper(app).insertRow(v, "lockedfiles");
        return f;
    }

    /** "fileid|filepath|filename" of every row of table that has a file name, in fileid order. */
    public static List<String> rows(String table) {
        List<String> out = new ArrayList<>();
        try (Cursor c = new DatabaseHelper(app).dbHelper.getReadableDatabase().rawQuery(
                "select fileid, filepath, filename from " + table + " where filename<>'' order by fileid", null)) {
            while (c.moveToNext()) out.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
        }
        return out;
    }

    public static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a grid cell the way the user does: the adapter's view goes to the item listener. */
    public static View tapItem(GridView grid, int position) {
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(cell, position, 0);
        return cell;
    }

    public static void longPressItem(GridView grid, int position) {
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, position, 0);
    }

    public static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static void confirm() {
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void pickItem(int which) {
        shadowOf(latestDialog()).clickOnItem(which);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
