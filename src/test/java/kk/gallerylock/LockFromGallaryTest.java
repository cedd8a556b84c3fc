/*
 * Checks LockFromGallaryActivity, the screen that receives an image shared to the vault through
 * ACTION_SEND. The statically imported VaultTestSupport members supply the app, storage root, fake
 * media store, looper idling, dialog confirming and table reading used here. One test locks a
 * shared photo and checks the row, the vault file and the removed original; the other shares a
 * file from the app's own data folder, which is refused and left in place.
 */
package kk.gallerylock;

import static kk.image.imagelocker.VaultTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import inno.calculator.vault.R;
import kk.image.imagelocker.FakeMediaStore;

@RunWith(RobolectricTestRunner.class)
public class LockFromGallaryTest {

    @Before
    public void setUp() {
        setUpVault();
    }

    private LockFromGallaryActivity share(File file) {
        // The image is passed as a file URI in EXTRA_STREAM, as another gallery app would share
        // it.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                .setClass(app, LockFromGallaryActivity.class);
        return Robolectric.buildActivity(LockFromGallaryActivity.class, intent).setup().get();
    }

    @Test
    public void aSharedPhotoIsLockedIntoFromGallery() throws Exception {
        // The photo is created and registered in the fake media store, so its removal from the
        // index can be checked.
        File photo = FakeMediaStore.addMedia(app, new File(ext, "Download/s.jpg"), false);
        LockFromGallaryActivity activity = share(photo);
        // Confirms the lock dialog; the idle lets the posted success toast and finish run.
        confirm();
        idle(0);
        assertEquals(app.getString(R.string.successfully_locked), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        assertEquals(1, rows("lockedfiles").size());
        String[] row = rows("lockedfiles").get(0).split("\\|");
        // Rows read here split into fileid, album and file name; a shared photo goes into the
        // "From gallery" album under its own name.
        assertEquals(Arrays.asList("From gallery", "s.jpg"), Arrays.asList(row[1], row[2]));
        assertTrue(new File(ext, ".innocalvault/" + row[0]).exists());
        assertFalse(photo.exists());
        // The original is gone both from disk and from the media index.
        assertEquals(0, media.count(photo.getAbsolutePath()));
    }

    @Test
    public void filesOfTheAppItselfAreNotLocked() throws Exception {
        // A file inside the app's own data folder, which the share screen must not take in.
        File own = new File(app.getApplicationInfo().dataDir, "files/own.jpg");
        own.getParentFile().mkdirs();
        own.createNewFile();
        LockFromGallaryActivity activity = share(own);
        assertEquals(app.getString(R.string.there_are_no_image_file_selected),
                shadowOf(latestDialog()).getMessage().toString());
        confirm();
        assertTrue(activity.isFinishing());
        // Confirming only closes the screen: the file stays and no row is written.
        assertTrue(own.exists());
        assertEquals(0, rows("lockedfiles").size());
    }
}
