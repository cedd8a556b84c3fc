/*
 * Checks the helpers the vault shares. These are the DatabaseHelper row methods on the lockedfiles
 * and logininfo tables, FileOperations moves and copies and the pattern file, and the StorageUtils
 * writability probe. They also include the DeviceInfo folders, cover map and size text,
 * PermissionHelper's intruder photo, and HeaderGridView's adapter. setUp runs
 * DeviceInfo.initFolders before each test so the vault, unlocked and share paths are ready. The
 * database checks read columns by position through a raw query, so they also fix the tables'
 * column order.
 */
package kk.commonutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import app.settings.IntruderDataStore;

@RunWith(RobolectricTestRunner.class)
public class CoreHelpersTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Creates the folders that the file tests write into; coverMapRoundTripAndVaultFolder
        // asserts that the vault folder exists.
        DeviceInfo.initFolders();
    }

    /**
     * Builds a lockedfiles row without duration or filesize; the video row adds those two itself.
     */
    private static ContentValues row(String id, String album, String name, String type) {
        ContentValues values = new ContentValues();
        values.put("fileid", id);
        values.put("filepath", album);
        values.put("filename", name);
        values.put("thumbnailpath", "");
        values.put("type", type);
        return values;
    }

    /**
     * Because the query is "select *", index follows the table's column order: 0 is fileid, 1
     * filepath, 5 filesize and 6 type, as the asserts below use them.
     */
    private static ArrayList<String> column(DatabaseHelper db, String table, int index) {
        ArrayList<String> values = new ArrayList<>();
        SQLiteDatabase read = db.dbHelper.getReadableDatabase();
        Cursor cursor = read.rawQuery("select * from " + table, null);
        while (cursor.moveToNext()) {
            values.add(cursor.getString(index));
        }
        cursor.close();
        read.close(); // as the screens do; the row methods must open it again
        return values;
    }

    @Test
    public void rowMethodsKeepColumnOrderAndAlbumNamesWithQuotes() {
        DatabaseHelper db = new DatabaseHelper(app);
        db.insertRow(row("1", "Bob's album", "a.jpg", "image"), "lockedfiles");
        ContentValues video = row("2", "Bob's album", "b.mp4", "video");
        video.put("duration", "0:05");
        video.put("filesize", "1.0 KB");
        db.insertRow(video, "lockedfiles");
        db.insertRow(row("3", "Other", "c.jpg", "image"), "lockedfiles");
        // Rows come back in insert order, so the types read image, video, image.
        assertEquals(Arrays.asList("image", "video", "image"), column(db, "lockedfiles", 6));
        assertEquals("1.0 KB", column(db, "lockedfiles", 5).get(1));

        // The album name goes through DeviceInfo.escapeQuotes first, and both rows of that album
        // are then matched even though its name holds an apostrophe.
        db.updatePathAndType("Trip", DeviceInfo.escapeQuotes("Bob's album"), "lockedfiles", "image");
        assertEquals(Arrays.asList("Trip", "Trip", "Other"), column(db, "lockedfiles", 1));
        assertEquals("renaming keeps the videos' type", "video", column(db, "lockedfiles", 6).get(1));

        // Moves only the row with fileid 1 into "Other"; row 2 stays in "Trip".
        db.updateFolder("Other", "1", "lockedfiles");
        assertEquals(Arrays.asList("Other", "Trip", "Other"), column(db, "lockedfiles", 1));

        // Removes only the row with fileid 3, leaving ids 1 and 2.
        db.deleteById("lockedfiles", "3");
        assertEquals(Arrays.asList("1", "2"), column(db, "lockedfiles", 0));

        db.insertRow(row("4", "O'Neil", "d.jpg", "image"), "lockedfiles");
        // The escaped apostrophe name matches row 4 alone, so ids 1 and 2 survive.
        db.deleteByPath("lockedfiles", DeviceInfo.escapeQuotes("O'Neil"));
        assertEquals(Arrays.asList("1", "2"), column(db, "lockedfiles", 0));

        ContentValues login = new ContentValues();
        login.put("password", "1234");
        login.put("datetxt", "now");
        // In logininfo the password is column 0.
        db.insertRow(login, "logininfo");
        assertEquals("1234", column(db, "logininfo", 0).get(0));
        db.deleteAll("logininfo");
        assertTrue(column(db, "logininfo", 0).isEmpty());
    }

    @Test
    public void moveCopyDeleteAndPatternRoundTrip() throws Exception {
        // A five-byte file named "123" in the vault folder is the source for the copy and the
        // move.
        File vaultFile = new File(DeviceInfo.appDataDir, "123");
        FileOutputStream out = new FileOutputStream(vaultFile);
        out.write("photo".getBytes());
        out.close();

        File target = new File(DeviceInfo.unlockedDir + "/Album");
        assertTrue(FileOperations.ensureDirectory(target));
        assertTrue(FileOperations.copyFile(vaultFile.getPath(), DeviceInfo.shareDir + "x.jpg"));
        // A length of 5 shows the whole content was copied.
        assertTrue(new File(DeviceInfo.shareDir + "x.jpg").length() == 5);

        assertTrue(FileOperations.moveFile(vaultFile.getPath(), target + "/a.jpg"));
        assertFalse(vaultFile.exists());
        assertEquals(5, new File(target, "a.jpg").length());
        // The first move took the source away, so this move returns false instead of throwing.
        assertFalse("a missing file is not moved", FileOperations.moveFile(vaultFile.getPath(), target + "/b.jpg"));

        assertTrue(FileOperations.deleteFile(target + "/a.jpg"));
        assertFalse(new File(target, "a.jpg").exists());

        // loadPattern gives null before any pattern is saved; after saving '1', '5', '9' it
        // returns the same characters, "159".
        assertNull(FileOperations.loadPattern(app));
        FileOperations.savePattern(new char[]{'1', '5', '9'}, app);
        assertEquals("159", new String(FileOperations.loadPattern(app)));
    }

    @Test
    public void writableCheckLeavesAUserFileNamedTestAlone() throws Exception {
        File root = new File(app.getFilesDir(), "card");
        root.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(root, "test"));
        out.write("notes".getBytes());
        out.close();
        // The probe runs on a folder that already holds a user file named "test". Afterwards that
        // file must still have its 5 bytes, and the folder must list just that one entry.
        assertTrue(StorageUtils.isWritable(root.getPath()));
        assertEquals(5, new File(root, "test").length());
        assertEquals(1, root.list().length);
    }

    @Test
    public void coverMapRoundTripAndVaultFolder() {
        assertTrue(new File(DeviceInfo.appDataDir).isDirectory());
        // The vault lives in the hidden folder ".innocalvault" at the external storage root.
        assertEquals(Environment.getExternalStorageDirectory() + "/.innocalvault", DeviceInfo.appDataDir);
        assertNull(DeviceInfo.loadCoverData(app));
        HashMap<String, ArrayList<String>> covers = new HashMap<>();
        covers.put("Trip", new ArrayList<>(Arrays.asList("0", "42")));
        DeviceInfo.saveCoverData(covers, app);
        assertEquals(Arrays.asList("0", "42"), DeviceInfo.loadCoverData(app).get("Trip"));
        // 1536 divided by 1024 is 1.5, giving "1.5 KB"; 2 * 1024 * 1024 bytes gives "2.0 MB",
        // always with one decimal here.
        assertEquals("1.5 KB", DeviceInfo.formatFileSize(1536));
        assertEquals("2.0 MB", DeviceInfo.formatFileSize(2 * 1024 * 1024));
    }

    @Test
    public void intruderPhotoIsSavedAndRecorded() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHelper helper = new PermissionHelper(activity, "com.example.locked");
        assertFalse("no front camera", helper.hasPermission(activity));

        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers camera 0 as front-facing, which is what hasPermission checks for next.
        ShadowCamera.addCameraInfo(0, front);
        assertTrue(helper.hasPermission(activity));
        // A front camera exists, but without the CAMERA permission takePicture returns false.
        assertFalse("no camera permission", helper.takePicture());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(helper.takePicture());
        File[] photos = new File(Environment.getExternalStorageDirectory(), ".innocalvault/intruder").listFiles();
        assertEquals(1, photos.length);
        // The intruder map is keyed by the photo's path, and its value is the package given to the
        // PermissionHelper constructor.
        assertEquals("com.example.locked", IntruderDataStore.loadIntruderMap(activity).get(photos[0].toString()));
    }

    @Test
    public void headerGridViewPutsTheHeaderRowBeforeTheItems() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HeaderGridView grid = new HeaderGridView(activity);
        grid.setNumColumns(3);
        grid.addHeaderView(new TextView(activity));
        grid.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1,
                new String[]{"a", "b"}));
        // With 3 columns the header takes a full row, that is 3 adapter positions, followed by the
        // 2 items, giving 5.
        assertEquals(3 + 2, grid.getAdapter().getCount());
        // Position 2 is the last filler in the header row and cannot be clicked.
        assertFalse(grid.getAdapter().isEnabled(2));
        // The first item follows the header row at position 3.
        assertEquals("a", grid.getAdapter().getItem(3));
        grid.setNumColumns(4);
        // Changing the column count widens the header row to 4 positions, so the count becomes 4 +
        // 2.
        assertEquals(4 + 2, grid.getAdapter().getCount());
    }
}
