/*
 * Drives GalleryMainActivity, the vault's album home screen, through the same taps, menus, dialogs
 * and lifecycle steps a user would cause, then checks the album grid, the database tables and the
 * files on external storage. setUp grants storage and camera permissions, prepares fresh folders
 * and makes AsyncTask background work run inline, so each test only has to advance the main
 * looper. Helpers seed vault rows and files (lockFile), read tables back as "filepath|filename"
 * strings (rows), read the grid as "name count" strings (albums), and find and tap popup menu
 * items. A test seeds files first if the first album load should see them, then calls start()
 * before touching activity.
 */
package kk.gallerylock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.applock.lock_ui.ApplicationListActivity;
import app.settings.IndividualSettingActivity;
import app.settings.ThemeSettingsActivity;
import inno.calculator.vault.R;
import kk.commonutils.DatabaseHelper;
import kk.commonutils.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class GalleryMainActivityTest {
    private Application app;
    /**
     * Root of external storage: vault files sit under its .innocalvault folder, and unlocked files
     * land under Vault_unlocked_files.
     */
    private File ext;
    /**
     * Kept so tests can step the lifecycle by hand (pause, stop, restart, resume) after setup.
     */
    private ActivityController<GalleryMainActivity> controller;
    private GalleryMainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so the activity finds storage and camera access
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ext = Environment.getExternalStorageDirectory();
        DeviceInfo.initFolders(); // each test has its own storage folder
        kk.image.imagelocker.VaultTestSupport.forgetFileProviderRoots();
        // doInBackground runs at once; progress and results are posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void start() {
        // setup() runs create, start, post-create, resume and makes the window visible, so the
        // first album load is triggered here.
        controller = Robolectric.buildActivity(GalleryMainActivity.class).setup();
        activity = controller.get();
        // Two seconds of looper time let the album load's posted and short-delayed work finish
        // before the test reads the grid.
        idle(2);
    }

    private static void idle(int seconds) {
        // idleFor moves the paused main looper's clock forward and runs messages that fall due in
        // that span; the idle() after it runs whatever those messages posted for now. With 0 it
        // only drains pending work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A lockedfiles row plus its vault file <root>/.innocalvault/<fileid>. */
    private void lockFile(String id, String album, String name) throws Exception {
        // The vault file is named by fileid alone, with no extension; the id is written as its
        // content so the file is never empty.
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
        v.put("type", "image");
        // The row goes straight into the database, so an activity already running only sees it
        // after its albums reload.
        new DatabaseHelper(app).insertRow(v, "lockedfiles");
    }

    /** "filepath|filename" of each row of table with a file name, in fileid order. */
    private List<String> rows(String table) {
        List<String> out = new ArrayList<>();
        // Rows with an empty filename are skipped, and fileid order keeps results stable, e.g.
        // "101" before "102". The table name is joined into the SQL as given.
        try (Cursor c = new DatabaseHelper(app).dbHelper.getReadableDatabase().rawQuery(
                "select filepath, filename from " + table + " where filename<>'' order by fileid", null)) {
            while (c.moveToNext()) out.add(c.getString(0) + "|" + c.getString(1));
        }
        return out;
    }

    /** "name count" of each album cell, in grid order. */
    private List<String> albums() {
        GridView grid = activity.findViewById(R.id.imageGrid);
        List<String> out = new ArrayList<>();
        // The null check makes a grid with no adapter yet read as an empty list instead of
        // failing.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh cell, so the text comes from the
            // adapter's data even for cells not on screen.
            View cell = grid.getAdapter().getView(i, null, grid);
            out.add(((TextView) cell.findViewById(R.id.folderNameDisplay)).getText() + " "
                    + ((TextView) cell.findViewById(R.id.countDisplay)).getText());
        }
        return out;
    }

    /** Clicks the item with this title in the popup menu that is showing. */
    private void clickPopupItem(int titleRes) {
        // Drains the looper first so a popup whose showing was posted has really been added as a
        // window.
        idle(0);
        String title = activity.getString(titleRes);
        // Robolectric records each view added through the WindowManager; a popup menu lives in its
        // own window, so it is found here rather than in the activity's layout.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // Walks from the newest window back, so the popup shown last wins over any older one.
        for (int w = views.size() - 1; w >= 0; w--) {
            ListView list = findList(views.get(w));
            if (list == null) continue;
            ListAdapter adapter = list.getAdapter();
            for (int p = 0; p < adapter.getCount(); p++) {
                // The popup's adapter hands out MenuItem objects; contentEquals compares the
                // String title with the item's CharSequence title.
                if (title.contentEquals(((MenuItem) adapter.getItem(p)).getTitle())) {
                    // Clicking through the list with position and id is what a tap on that row
                    // does, so the activity's menu listener runs.
                    list.performItemClick(adapter.getView(p, null, list), p, adapter.getItemId(p));
                    idle(0);
                    return;
                }
            }
        }
        // Reached when no window holds an item with this title.
        throw new AssertionError("no popup item " + title);
    }

    /**
     * Depth-first search that returns the first ListView met, or null when the tree has none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** Opens the album popup through the cell's more button, as the user does. */
    private void albumAction(int position, int titleRes) {
        GridView grid = activity.findViewById(R.id.imageGrid);
        // getChildAt needs the grid laid out with children, and the child index equals the album's
        // position only while the grid is scrolled to the top.
        grid.getChildAt(position).findViewById(R.id.albumMoreBut).performClick();
        clickPopupItem(titleRes);
    }

    private void addMenu(int titleRes) {
        // The add action opens a popup of choices; the wanted choice is then picked from it.
        shadowOf(activity).clickMenuItem(R.id.action_add);
        clickPopupItem(titleRes);
    }

    private static AlertDialog dialog() {
        // The most recent dialog shown in this test; failing here means no dialog was opened.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        return d;
    }

    private static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Five seconds of looper time let the confirmed action's background work and the following
        // reload finish.
        idle(5);
    }

    private void createAlbum(String name) {
        addMenu(R.string.create_new_folder);
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        confirm();
    }

    @Test
    public void createdAlbumsAreListedWithCountsAndSorted() throws Exception {
        start();
        // With no albums yet the empty-state image is showing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgNoFiles).getVisibility());
        createAlbum("Work");
        createAlbum("Holiday");
        lockFile("101", "Work", "a.jpg");
        lockFile("102", "Work", "b.jpg");
        // Needed because the rows were written behind the running activity's back.
        activity.refreshAlbums();
        idle(1);
        // Albums come out sorted by name here, each with the number of its lockedfiles rows:
        // Holiday has none, Work has two.
        assertEquals("[Holiday 0, Work 2]", albums().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.imgNoFiles).getVisibility());
        // a name already there is refused
        createAlbum("Work ");
        // The trailing space is not enough to make a new album, so the grid still holds two cells.
        assertEquals(2, albums().size());

        shadowOf(activity).clickMenuItem(R.id.action_sort_by);
        // The sort dialog lists its choices; checking the second one and confirming reorders the
        // grid to Work (2) ahead of Holiday (0).
        dialog().getListView().setItemChecked(1, true);
        confirm();
        assertEquals("[Work 2, Holiday 0]", albums().toString());
    }

    @Test
    public void renameHideCoverAndOpenAlbum() throws Exception {
        // Seeded before start() so the first load already shows the Trip album.
        lockFile("201", "Trip", "a.jpg");
        lockFile("202", "Trip", "b.jpg");
        start();
        albumAction(0, R.string.rename_album);
        ((EditText) shadowOf(dialog()).getView()).setText("Paris");
        confirm();
        assertEquals("[Paris 2]", albums().toString());
        // Renaming rewrites the filepath of every row that belonged to the old album, not only the
        // grid label.
        assertEquals("[Paris|a.jpg, Paris|b.jpg]", rows("lockedfiles").toString());

        albumAction(0, R.string.hide_album_cover);
        // The stored cover data for an album starts with "0" once its cover is hidden and "1" once
        // shown again.
        assertEquals("0", DeviceInfo.loadCoverData(app).get("Paris").get(0));
        albumAction(0, R.string.show_cover_image);
        assertEquals("1", DeviceInfo.loadCoverData(app).get("Paris").get(0));

        GridView grid = activity.findViewById(R.id.imageGrid);
        grid.getChildAt(0).findViewById(R.id.imageview1).performClick();
        // A tap on the thumbnail opens the album's file list, passing the album name and the names
        // of all albums.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(kk.image.imagelocker.ImageChildListHiddenActivity.class.getName(),
                next.getComponent().getClassName());
        assertEquals("Paris", next.getStringExtra("foldername"));
        assertEquals("[Paris]", next.getStringArrayListExtra("allfolders").toString());
        // a long press (finger down, held, up) shows the popup only
        View thumb = grid.getChildAt(0).findViewById(R.id.imageview1);
        long t = SystemClock.uptimeMillis();
        // Finger down, then a held second of looper time that goes past the long-press timeout,
        // then up with the same down time.
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(1);
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle(1);
        // The long press must not also count as a tap that opens the album.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        clickPopupItem(R.string.rename_album);
        // The rename dialog is filled with the album's current name.
        assertEquals("Paris", ((EditText) shadowOf(dialog()).getView()).getText().toString());
    }

    @Test
    public void unlockMovesFilesOutOfTheVault() throws Exception {
        lockFile("301", "Docs", "scan.jpg");
        lockFile("302", "Docs", "note.jpg");
        start();
        albumAction(0, R.string.unlock);
        confirm();
        // Extra looper time so the background move of both files and its posted result finish.
        idle(10);
        // Unlocked files go to Vault_unlocked_files/<album>/<original file name>.
        assertTrue(new File(ext, "Vault_unlocked_files/Docs/scan.jpg").exists());
        assertTrue(new File(ext, "Vault_unlocked_files/Docs/note.jpg").exists());
        assertFalse(new File(ext, ".innocalvault/301").exists());
        // The album's rows are removed once its files are out of the vault.
        assertEquals("[]", rows("lockedfiles").toString());
    }

    @Test
    public void deleteSendsFilesToTrashOrRemovesThem() throws Exception {
        lockFile("401", "Old", "x.jpg");
        lockFile("402", "Gone", "y.jpg");
        start();
        // Albums sort by name, so Gone is cell 0 and Old is cell 1.
        albumAction(1, R.string.delete);
        confirm();
        // With the trash on, the row moves to trashtable and the vault file stays on disk for a
        // later restore.
        assertEquals("[Old|x.jpg]", rows("trashtable").toString());
        assertTrue(new File(ext, ".innocalvault/401").exists());
        assertEquals("[Gone 1]", albums().toString());

        // Turning the trash off makes delete remove the vault file outright and leave trashtable
        // untouched.
        activity.preferences.edit().putBoolean("trash_enabled", false).commit();
        albumAction(0, R.string.delete);
        confirm();
        assertFalse(new File(ext, ".innocalvault/402").exists());
        assertEquals("[Old|x.jpg]", rows("trashtable").toString());
        // Deleting the last album brings back the empty-state image.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgNoFiles).getVisibility());
    }

    @Test
    public void cameraPhotoAndVideoGoIntoTheCameraAlbum() throws Exception {
        start();
        addMenu(R.string.take_photo);
        // Request code 1 is the photo capture and 2 the video; each returns the output file's
        // name.
        String photo = capture(MediaStore.ACTION_IMAGE_CAPTURE, 1, android.app.Activity.RESULT_OK);
        addMenu(R.string.record_video);
        String video = capture(MediaStore.ACTION_VIDEO_CAPTURE, 2, android.app.Activity.RESULT_OK);
        // Each capture becomes a Camera row whose filename is the output name plus .jpg or .mp4.
        assertEquals("[Camera|" + photo + ".jpg, Camera|" + video + ".mp4]", rows("lockedfiles").toString());
        assertEquals("[Camera 2]", albums().toString());
        // The vault file holds the bytes written through the camera's URI, three here.
        assertTrue(new File(ext, ".innocalvault/" + photo).length() > 0);

        // a cancelled capture adds nothing
        addMenu(R.string.take_photo);
        capture(MediaStore.ACTION_IMAGE_CAPTURE, 1, android.app.Activity.RESULT_CANCELED);
        // The cancelled capture leaves the row count at the two earlier ones.
        assertEquals(2, rows("lockedfiles").size());
    }

    /** Plays the camera app: writes into EXTRA_OUTPUT and answers; returns the file's name. */
    private String capture(String action, int requestCode, int result) throws Exception {
        // The camera request the activity just started for a result, with its intent and request
        // code.
        ShadowActivity.IntentForResult cam = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, cam.intent.getAction());
        assertEquals(requestCode, cam.requestCode);
        // The URI the activity asks the camera to write into.
        Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // another app gets a content URI it may write, never a file URI
        assertEquals("content", out.getScheme());
        assertTrue((cam.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // Writing the three bytes through the content resolver does what the camera app would do
        // with the URI.
        try (OutputStream o = activity.getContentResolver().openOutputStream(out)) {
            o.write(new byte[]{1, 2, 3});
        }
        // back home in Android's order: start (which reloads), then the result, then resume
        controller.pause().stop().restart();
        shadowOf(activity).receiveResult(cam.intent, result, null);
        controller.resume();
        idle(1);
        // The last path segment is the name the activity chose for the output, which the callers
        // compare with the stored row.
        return out.getLastPathSegment();
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Each row holds a drawer item id, the screen it must open and the "type" extra it must
        // carry, null where none is sent.
        Object[][] items = {
                {R.id.nav_general, IndividualSettingActivity.class, MainActivity.SettingType.GENERAL},
                {R.id.nav_lock, IndividualSettingActivity.class, MainActivity.SettingType.PIN},
                {R.id.nav_break_alert, IndividualSettingActivity.class, MainActivity.SettingType.BREAK_ALERT},
                {R.id.nav_secret_door, IndividualSettingActivity.class, MainActivity.SettingType.SECRET_DOOR},
                {R.id.nav_applock, ApplicationListActivity.class, null},
                {R.id.nav_theme, ThemeSettingsActivity.class, null},
                {R.id.nav_trash, TrashActivity.class, null},
                {R.id.nav_recovery, RecoverOldFilesActivity.class, null},
                {R.id.nav_help, HelpActivity.class, null},
                {R.id.nav_info, InfoActivity.class, null},
        };
        for (Object[] item : items) {
            // Reopened on every round so each item is chosen from an open drawer.
            drawer.openDrawer(GravityCompat.START, false);
            nav.getMenu().performIdentifierAction((Integer) item[0], 0);
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) item[1]).getName(), next.getComponent().getClassName());
            // getSerializableExtra gives null when the extra is absent, which matches the null
            // entries.
            assertEquals(item[2], next.getSerializableExtra("type"));
        }
        assertTrue(nav.getMenu().findItem(R.id.nav_secret_door).isVisible());
        nav.getMenu().performIdentifierAction(R.id.nav_privacy_policy, 0);
        // The privacy policy item opens a link in a viewer rather than a screen of this app.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        // the premium header opens the purchase, since the billing stand-in answers unpaid
        View header = nav.getHeaderView(0).findViewById(R.id.nav_header_linearlayout);
        // The go-premium text shows because the purchase is reported as not made.
        assertEquals(View.VISIBLE, header.findViewById(R.id.textView_go_premium).getVisibility());
        header.performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(IndividualSettingActivity.class.getName(), buy.getComponent().getClassName());
        // The purchase screen is a settings screen told through openIAP to start the purchase.
        assertTrue(buy.getBooleanExtra("openIAP", false));

        // back closes the drawer first (a drawn close animation), then leaves
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // With the drawer open, back only closes it and the activity keeps running.
        assertFalse(activity.isFinishing());
        drawer.closeDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // With the drawer closed, back leaves the home screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuItemsRateShareAndTrash() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_trash);
        assertEquals(TrashActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_share_us);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).clickMenuItem(R.id.action_like_us);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).clickMenuItem(R.id.action_rate_us);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        // Tapping rate-us stores "status" true in the preferences.
        assertTrue(activity.preferences.getBoolean("status", false));
        // the add files item opens the phone folders for "Main album"
        addMenu(R.string.add_files);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals("Main album", pick.getStringExtra("folder"));
        // The return trip restarts the activity, whose reload shows Main album as an empty album.
        controller.pause().stop().restart();
        idle(1);
        assertEquals("[Main album 0]", albums().toString());
    }

    @Test
    public void breakInAlertOpensTheSelfieList() {
        // A pending break-in count in the "kk" preferences makes the home open the selfie list at
        // once.
        app.getSharedPreferences("kk", 0).edit().putInt("new_intruder_count", 2).commit();
        start();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(IndividualSettingActivity.class.getName(), next.getComponent().getClassName());
        // The "from" extra tells the opened screen it was started by the home screen.
        assertEquals("home", next.getStringExtra("from"));
    }

    @Test
    public void ratePromptOnTheFifthLaunch() {
        // A stored launch value of 5 in the "kk" preferences makes start show the rating prompt.
        app.getSharedPreferences("kk", 0).edit().putInt("value", 5).commit();
        start();
        assertEquals(activity.getString(R.string.rating_string),
                shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void autoLockFaceDownAndThemeRestart() {
        start();
        // PinSettingsFragment turns the face-down lock on and calls this
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // A registered accelerometer is needed for the face-down listener to attach.
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        activity.preferences.edit().putBoolean("facedown_lock", true).commit();
        activity.registerFaceDownSensor();
        // z of +9 means screen up, so nothing happens; z of -9 means face down and starts the
        // launcher's home screen.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0f, 0f, 9f}).build());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{0f, 0f, -9f}).build());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        activity.registerFaceDownSensor();
        // Registering a second time still leaves a listener in place.
        assertFalse(shadowOf(sm).getListeners().isEmpty());
        activity.preferences.edit().putBoolean("facedown_lock", false).commit();
        activity.unregisterFaceDownSensor();
        // With the setting off, unregistering removes every listener.
        assertTrue(shadowOf(sm).getListeners().isEmpty());

        // a child that locked answers 1234: the home closes too
        shadowOf(activity).clickMenuItem(R.id.action_trash);
        // Result code 1234 from the child is what makes the home finish too.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 1234, null);
        assertTrue(activity.isFinishing());

        // leaving the app (pause without an in-app navigation) closes the vault
        start();
        // A fresh activity paused with no in-app navigation finishes itself.
        controller.pause();
        assertTrue(activity.isFinishing());

        // after a theme change the home restarts itself
        start();
        controller.stop();
        // The static flag is read when the activity restarts.
        DeviceInfo.themeChanged = true;
        controller.restart();
        assertEquals(GalleryMainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The home starts a new copy of itself and finishes the old one so the new theme applies.
        assertTrue(activity.isFinishing());
    }
}
