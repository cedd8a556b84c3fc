/*
 * End-to-end tests of a locked album "Trip" (a.jpg, b.jpg, c.mp4, d.jpg) beside a second album
 * "Home". They cover the album grid, the image viewer and the slideshow. setUp seeds the vault
 * through VaultTestSupport. openAlbum and openViewer build each screen from the intent the
 * previous one started, and sharedUri checks that a share sends exactly one content URI. The tests
 * drive moving, sharing, deleting to trash or for ever, unlocking, renaming, changing the cover
 * and the slideshow timing. After each step they compare table rows, read back as "id|album|name"
 * strings, and file existence.
 */
package kk.image.imagelocker;

import static kk.image.imagelocker.VaultTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import inno.calculator.vault.R;
import kk.commonutils.DeviceInfo;
import ui.dialog.RateDialog;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
    /**
     * Handles to Trip's files for existence checks; Home's single file is not kept.
     */
    private File f101, f102, f103, f104;

    @Before
    public void setUp() throws Exception {
        setUpVault();
        f101 = lockFile("101", "Trip", "a.jpg", "image");
        f102 = lockFile("102", "Trip", "b.jpg", "image");
        f103 = lockFile("103", "Trip", "c.mp4", "video");
        f104 = lockFile("104", "Trip", "d.jpg", "image");
        lockFile("201", "Home", "h.jpg", "image");
    }

    private ImageChildListHiddenActivity openAlbum() {
        // "allfolders" lists every album, so a move from Trip offers Home as the only target.
        Intent intent = new Intent(app, ImageChildListHiddenActivity.class).putExtra("foldername", "Trip")
                .putStringArrayListExtra("allfolders", new ArrayList<>(Arrays.asList("Trip", "Home")));
        ImageChildListHiddenActivity album = Robolectric.buildActivity(ImageChildListHiddenActivity.class, intent).setup().get();
        idle(1); // the toolbar's menu is built on the next frame
        return album;
    }

    private static GridView grid(ImageChildListHiddenActivity album) {
        return album.findViewById(R.id.imageGrid);
    }

    /**
     * Taps a cell, asserts that the album started the viewer, and builds the viewer from that same
     * intent so its extras arrive unchanged.
     */
    private ImageViewerActivity openViewer(ImageChildListHiddenActivity album, int cell) {
        tapItem(grid(album), cell);
        Intent next = shadowOf(album).getNextStartedActivity();
        assertEquals(ImageViewerActivity.class.getName(), next.getComponent().getClassName());
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, next).setup().get();
        idle(1);
        return viewer;
    }

    /**
     * Unwraps the chooser: the inner SEND_MULTIPLE intent must carry exactly one content-scheme
     * URI.
     */
    private static Uri sharedUri(Intent chooser) {
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertEquals("content", uris.get(0).getScheme());
        return uris.get(0);
    }

    @Test
    public void openAlbumViewPhotoPlayVideoAndRunSlideshow() {
        ImageChildListHiddenActivity album = openAlbum();
        // Only Trip's four files are shown; Home's file is not.
        assertEquals(4, grid(album).getAdapter().getCount());
        // the one-time "prevent loss of files" dialog
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof RateDialog);
        assertTrue(album.preferences.getBoolean("prevent_dialog_showed_first_time", false));

        tapItem(grid(album), 2);
        Intent play = shadowOf(album).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals("content", play.getData().getScheme());
        assertEquals(f103.getName(), play.getData().getLastPathSegment());

        ImageViewerActivity viewer = openViewer(album, 3);
        ViewPager pager = viewer.findViewById(R.id.pager);
        // The viewer pages only the images a, b and d. Cell 3 (d.jpg) is therefore page 2.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());

        album.preferences.edit().putInt("slideshow", 1).commit(); // index 1 = 3 seconds
        // The show starts from page 1, and the intent's "position" must carry that index.
        pager.setCurrentItem(1);
        shadowOf(viewer).clickMenuItem(R.id.imgviewer_slideshow);
        Intent next = shadowOf(viewer).getNextStartedActivity();
        assertEquals(ImageSlideshowActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("position", -1));
        ImageSlideshowActivity show = Robolectric.buildActivity(ImageSlideshowActivity.class, next).setup().get();

        // held down, the show stays on the photo
        long t = SystemClock.uptimeMillis();
        show.findViewById(R.id.imageview1).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle(10);
        assertFalse(show.isFinishing());
        show.findViewById(R.id.imageview1).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        idle(2);
        assertFalse(show.isFinishing());
        idle(2);  // the last photo came at 3 s
        assertFalse(show.isFinishing());
        // a rotation while the last photo is shown reloads that photo
        show.onConfigurationChanged(new Configuration(show.getResources().getConfiguration()));
        // After the reload, the show runs past the last photo, finishes and says so in a toast.
        idle(3);
        assertTrue(show.isFinishing());
        assertEquals(app.getString(R.string.slideshow_finished), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moveShareDeleteAndUnlockFromTheAlbum() {
        ImageChildListHiddenActivity album = openAlbum();
        // Edit mode comes first, so that a tap selects the cell instead of opening it.
        shadowOf(album).clickMenuItem(R.id.clh_edit);
        tapItem(grid(album), 0);
        album.findViewById(R.id.move_images_but).performClick();
        pickItem(0); // the only other album: Home
        assertEquals(app.getString(R.string.successfully_moved), ShadowToast.getTextOfLatestToast());
        assertTrue(rows("lockedfiles").contains("101|Home|a.jpg"));
        // a.jpg now belongs to Home and leaves this grid, so three cells remain.
        assertEquals(3, grid(album).getAdapter().getCount());

        // the moved file is no longer selected: sharing/deleting the next pick touches only that one
        shadowOf(album).clickMenuItem(R.id.clh_edit);
        tapItem(grid(album), 0);
        album.findViewById(R.id.shareBut).performClick();
        idle(0);
        Uri shared = sharedUri(shadowOf(album).getNextStartedActivity());
        assertEquals("b.jpg", shared.getLastPathSegment());
        // Sharing copies the file into the share folder and sends it by content URI.
        assertTrue(new File(DeviceInfo.shareDir, "b.jpg").exists());

        album.findViewById(R.id.delete_but).performClick();
        confirm();
        idle(0);
        // With trash on, the delete moves b.jpg's row from lockedfiles to trashtable.
        assertEquals(Arrays.asList("101|Home|a.jpg", "103|Trip|c.mp4", "104|Trip|d.jpg", "201|Home|h.jpg"), rows("lockedfiles"));
        assertEquals(Arrays.asList("102|Trip|b.jpg"), rows("trashtable"));
        assertTrue(f102.exists()); // trash keeps the file

        // With trash off, a deletion removes the file for ever. Cell 1 is now d.jpg (the cells are
        // c.mp4, d.jpg), and the trash count stays at one.
        album.preferences.edit().putBoolean("trash_enabled", false).commit();
        shadowOf(album).clickMenuItem(R.id.clh_edit);
        tapItem(grid(album), 1);
        album.findViewById(R.id.delete_but).performClick();
        confirm();
        idle(0);
        assertFalse(f104.exists());
        assertEquals(1, rows("trashtable").size());

        shadowOf(album).clickMenuItem(R.id.clh_edit);
        // Cell 0 is the remaining c.mp4. Unlocking copies it to
        // Vault_unlocked_files/<album>/<name> on external storage and removes the vault copy and
        // its row.
        tapItem(grid(album), 0);
        album.findViewById(R.id.unlockimages_but).performClick();
        confirm();
        idle(6);
        assertEquals(app.getString(R.string.successfully_unlocked), ShadowToast.getTextOfLatestToast());
        assertFalse(f103.exists());
        assertTrue(new File(ext, "Vault_unlocked_files/Trip/c.mp4").exists());
        assertEquals(Arrays.asList("101|Home|a.jpg", "201|Home|h.jpg"), rows("lockedfiles"));
        // the emptied album shows no stale cells
        assertEquals(0, grid(album).getCount());
        assertEquals(android.view.View.VISIBLE, album.findViewById(R.id.imgNoFiles).getVisibility());
    }

    @Test
    public void shareMoveDeleteUnlockAndCropFromTheViewer() {
        // The viewer opens on a.jpg, with the pages a, b and d.
        ImageViewerActivity viewer = openViewer(openAlbum(), 0);
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());

        viewer.findViewById(R.id.viewer_share_but).performClick();
        idle(0);
        assertEquals("a.jpg", sharedUri(shadowOf(viewer).getNextStartedActivity()).getLastPathSegment());

        // Crop asks for confirmation first, then starts the cropper library's activity.
        shadowOf(viewer).clickMenuItem(R.id.imgviewer_crop);
        confirm();
        Intent crop = shadowOf(viewer).getNextStartedActivity();
        assertEquals("com.theartofdev.edmodo.cropper.CropImageActivity", crop.getComponent().getClassName());

        // Moving the page shown (a.jpg) to Home takes it out of the pager, leaving two pages.
        viewer.findViewById(R.id.viewer_move_but).performClick();
        pickItem(0);
        assertTrue(rows("lockedfiles").contains("101|Home|a.jpg"));
        assertEquals(2, pager.getAdapter().getCount());

        // The page now shown, b.jpg, goes to the trash, and one page remains.
        viewer.findViewById(R.id.viewer_delete_but).performClick();
        confirm();
        idle(0);
        assertEquals(Arrays.asList("102|Trip|b.jpg"), rows("trashtable"));
        assertEquals(1, pager.getAdapter().getCount());

        // Unlocking d.jpg, the last page, exports it, drops its row and closes the viewer.
        viewer.findViewById(R.id.viewer_unlock_but).performClick();
        confirm();
        idle(0);
        assertTrue(new File(ext, "Vault_unlocked_files/Trip/d.jpg").exists());
        assertFalse(f104.exists());
        assertFalse(rows("lockedfiles").contains("104|Trip|d.jpg"));
        assertTrue(viewer.isFinishing()); // no photo left
    }

    @Test
    public void renameAlbumAndChangeItsCover() {
        ImageChildListHiddenActivity album = openAlbum();
        shadowOf(album).clickMenuItem(R.id.clh_rename);
        // The rename dialog's view is the text field itself.
        EditText input = (EditText) shadowOf(latestDialog()).getView();
        // The surrounding spaces must be trimmed in both the title and every Trip row; Home's row
        // is untouched.
        input.setText(" Holiday ");
        confirm();
        assertEquals("Holiday", album.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("101|Holiday|a.jpg", "102|Holiday|b.jpg", "103|Holiday|c.mp4",
                "104|Holiday|d.jpg", "201|Home|h.jpg"), rows("lockedfiles"));

        shadowOf(album).clickMenuItem(R.id.clh_rename);
        ((EditText) shadowOf(latestDialog()).getView()).setText("Home");
        confirm();
        assertEquals(app.getString(R.string.folder_already_exists), ShadowToast.getTextOfLatestToast());

        shadowOf(album).clickMenuItem(R.id.clh_change_album_cover);
        // In cover mode, tapping cell 1 (b.jpg, id 102) and then Done stores ["1", "102"] under
        // the album's new name. Hiding the cover sets the first value to "0" and keeps the id.
        tapItem(grid(album), 1);
        shadowOf(album).clickMenuItem(R.id.clh_done);
        assertEquals(app.getString(R.string.cover_image_changed), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("1", "102"), DeviceInfo.loadCoverData(app).get("Holiday"));

        shadowOf(album).clickMenuItem(R.id.clh_hide_album_cover);
        assertEquals(app.getString(R.string.cover_image_hided), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("0", "102"), DeviceInfo.loadCoverData(app).get("Holiday"));
    }

    @Test
    public void albumRenamedWithSpacesStillListsItsFiles() {
        ImageChildListHiddenActivity album = openAlbum();
        shadowOf(album).clickMenuItem(R.id.clh_rename);
        ((EditText) shadowOf(latestDialog()).getView()).setText("Holiday ");
        confirm();
        shadowOf(album).clickMenuItem(R.id.clh_edit);
        tapItem(grid(album), 0);
        album.findViewById(R.id.move_images_but).performClick();
        pickItem(0); // Home; the album reloads its list
        assertEquals(3, grid(album).getAdapter().getCount());
    }

    @Test
    public void slideshowRecreatedAfterItsListWasTakenEnds() {
        ImageViewerActivity viewer = openViewer(openAlbum(), 0);
        shadowOf(viewer).clickMenuItem(R.id.imgviewer_slideshow);
        ActivityController<ImageSlideshowActivity> show =
                Robolectric.buildActivity(ImageSlideshowActivity.class, shadowOf(viewer).getNextStartedActivity()).setup();
        show.recreate(); // the handed-over list is gone by now
        assertTrue(show.get().isFinishing());
    }

    /** Confirms the viewer button's task; its worker part runs, then the pager lays out before the result. */
    private ViewPager confirmAndLayOutMeanwhile(int button) {
        // Opens on cell 1, b.jpg, among the pages a, b and d.
        ImageViewerActivity viewer = openViewer(openAlbum(), 1);
        List<Runnable> worker = new ArrayList<>();
        // The executor only collects the work instead of running it, so the background part can be
        // run by hand at a chosen point.
        ShadowPausedAsyncTask.overrideExecutor(worker::add);
        viewer.findViewById(button).performClick();
        confirm();
        // Runs the background part alone; its result stays queued on the main looper until idle.
        worker.get(0).run();
        ViewPager pager = viewer.findViewById(R.id.pager);
        // The pager is measured while the result is still pending. The tests then expect the page
        // count to change only once idle delivers that result on the main thread.
        pager.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        idle(0);
        return pager;
    }

    @Test
    public void viewerDeleteChangesThePagerOnTheUiThread() {
        ViewPager pager = confirmAndLayOutMeanwhile(R.id.viewer_delete_but);
        assertEquals(Arrays.asList("102|Trip|b.jpg"), rows("trashtable"));
        // b.jpg is gone from the pager, leaving a and d.
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void viewerUnlockChangesThePagerOnTheUiThread() {
        ViewPager pager = confirmAndLayOutMeanwhile(R.id.viewer_unlock_but);
        // b.jpg is exported under Trip, and the pager keeps the other two pages.
        assertTrue(new File(ext, "Vault_unlocked_files/Trip/b.jpg").exists());
        assertEquals(2, pager.getAdapter().getCount());
    }
}
