/*
 * Tests the trash screen and provides helpers that other tests reuse: vaultFile writes a file into
 * the vault folder, row inserts a media row, db opens the app database and count counts matching
 * rows. The tests seed trashtable rows, open TrashActivity, select grid cells and accept the
 * confirmation alert. Restore must move a row back to lockedfiles with its album and type and keep
 * the file. Delete-for-ever must drop both the row and the file, and an emptied list shows the
 * no-files view.
 */
package kk.gallerylock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import inno.calculator.vault.R;
import kk.commonutils.DatabaseHelper;
import kk.image.utils.MediaScanner;

@RunWith(RobolectricTestRunner.class)
public class TrashActivityTest {

    @Before
    public void runTasksAtOnce() {
        // AsyncTask work runs on the calling thread; its results are posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Puts the file under the root that MediaScanner.findVaultRoot gives for this id, creating the
     * folder first. The file holds the id's bytes, so it is never empty.
     */
    static File vaultFile(String fileId) throws IOException {
        File file = new File(MediaScanner.findVaultRoot(fileId, RuntimeEnvironment.getApplication())
                + "/.innocalvault/" + fileId);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(fileId.getBytes());
        }
        return file;
    }

    /**
     * The filename comes from the id and type: "image" gives ".jpg" and every other type ".mp4".
     * For example, ("trash2", "video") gives trash2.mp4. The album name goes into filepath, and
     * the thumbnail path is left empty.
     */
    static void row(String table, String fileId, String album, String type) {
        ContentValues cv = new ContentValues();
        cv.put("fileid", fileId);
        cv.put("filepath", album);
        cv.put("filename", fileId + (type.equals("image") ? ".jpg" : ".mp4"));
        cv.put("thumbnailpath", "");
        cv.put("type", type);
        db().insert(table, null, cv);
    }

    static SQLiteDatabase db() {
        // Each call builds a new DatabaseHelper and takes a writable handle from its dbHelper
        // field.
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).dbHelper.getWritableDatabase();
    }

    /**
     * The where fragment is pasted into the SQL as given, so callers write their own quotes.
     * Passing "1" counts every row in the table.
     */
    static int count(String table, String where) {
        try (Cursor c = db().rawQuery("select * from " + table + " where " + where, null)) {
            return c.getCount();
        }
    }

    private static void selectAndConfirm(TrashActivity trash, int position, int button) {
        GridView grid = trash.findViewById(R.id.imageGrid);
        // getView builds a cell from the adapter because performItemClick needs a view for the
        // clicked position.
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(cell, position, 0);
        trash.findViewById(button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the latest alert runs the action, and idling the main looper then delivers the
        // results the tasks posted.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void restoreOneDeleteOtherForEver() throws Exception {
        File photo = vaultFile("trash1");
        File video = vaultFile("trash2");
        row("trashtable", "trash1", "Holiday", "image");
        row("trashtable", "trash2", "Holiday", "video");

        ActivityController<TrashActivity> controller = Robolectric.buildActivity(TrashActivity.class).setup();
        TrashActivity trash = controller.get();
        // turning the phone keeps the screen, and so the vault, open
        Configuration turned = new Configuration(trash.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        assertFalse(trash.isFinishing());
        GridView grid = trash.findViewById(R.id.imageGrid);
        // Both seeded rows are listed, and the screen survived the rotation.
        assertEquals(2, grid.getAdapter().getCount());

        // Position 0 is trash1. After the restore, the grid holds one cell and trash2 moves to
        // position 0.
        selectAndConfirm(trash, 0, R.id.restore_but);
        assertEquals(1, count("lockedfiles", "fileid='trash1' and filepath='Holiday' and type='image'"));
        assertEquals(0, count("trashtable", "fileid='trash1'"));
        assertEquals(1, grid.getAdapter().getCount());
        assertTrue(photo.exists());

        // Now position 0 is the video. Deleting it for ever removes its row and file, leaves the
        // restored photo alone and shows the empty view.
        selectAndConfirm(trash, 0, R.id.delete_but);
        assertEquals(0, count("trashtable", "1"));
        assertEquals(0, count("lockedfiles", "fileid='trash2'"));
        assertFalse(video.exists());
        assertTrue(photo.exists());
        assertEquals(View.VISIBLE, trash.findViewById(R.id.imgNoFiles).getVisibility());
    }

    @Test
    public void selectAllRestoresEveryFile() throws Exception {
        // Only rows are seeded here, with no files; the assertions check the tables alone.
        row("trashtable", "trash3", "Holiday", "image");
        row("trashtable", "trash4", "Trip", "video");
        TrashActivity trash = Robolectric.buildActivity(TrashActivity.class).setup().get();
        // Select-all from the menu marks both cells, so a single confirmation restores both, each
        // to its own album.
        shadowOf(trash).clickMenuItem(R.id.clh_selectall);
        trash.findViewById(R.id.restore_but).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count("trashtable", "1"));
        assertEquals(1, count("lockedfiles", "fileid='trash4' and filepath='Trip' and type='video'"));
        assertEquals(2, count("lockedfiles", "1"));
    }
}
