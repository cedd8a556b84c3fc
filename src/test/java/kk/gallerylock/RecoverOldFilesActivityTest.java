/*
 * Checks that the recovery screen adopts vault files that no table knows about. The test fills the
 * .innocalvault folder under the first storage root with four files: an orphan PNG, config.dat,
 * one file listed in lockedfiles and one listed in trashtable. It then runs the restore with
 * AsyncTask work forced onto the calling thread. Only the orphan must gain a lockedfiles row, in
 * "Recovered Files" with a .jpg name and type image. The title must count one file, and the button
 * must turn into Done, which closes the screen.
 */
package kk.gallerylock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import inno.calculator.vault.R;
import kk.commonutils.StorageUtils;

@RunWith(RobolectricTestRunner.class)
public class RecoverOldFilesActivityTest {

    @Test
    public void unknownVaultFileIsRecoveredIntoAlbum() throws Exception {
        // Inline execution lets the restore work run within performClick; idling the looper
        // afterwards delivers its posted results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String root = StorageUtils.getStorageRoots(RuntimeEnvironment.getApplication()).iterator().next();
        File vault = new File(root, ".innocalvault");
        vault.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(vault, "lost1"))) {
            // Unlike the other, empty files, this one holds real PNG bytes (8x8 ARGB).
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A config file in the folder must not be taken as a lost media file, as the zero count
        // below checks.
        new File(vault, "config.dat").createNewFile();
        new File(vault, "known1").createNewFile();
        // Files already in lockedfiles or trashtable must be skipped; each gets its row here.
        TrashActivityTest.row("lockedfiles", "known1", "Holiday", "image");
        new File(vault, "trashed1").createNewFile();
        TrashActivityTest.row("trashtable", "trashed1", "Holiday", "image");

        RecoverOldFilesActivity recover = Robolectric.buildActivity(RecoverOldFilesActivity.class).setup().get();
        TextView button = recover.findViewById(R.id.restore_click);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, TrashActivityTest.count("lockedfiles",
                "fileid='lost1' and filepath='Recovered Files' and type='image' and filename='lost1.jpg'"));
        assertEquals(1, TrashActivityTest.count("lockedfiles", "fileid='known1'"));
        assertEquals(0, TrashActivityTest.count("lockedfiles", "fileid='trashed1'"));
        assertEquals(0, TrashActivityTest.count("lockedfiles", "fileid='config.dat'"));
        // Only the orphan counts; the known and trashed files add nothing to the title.
        assertEquals("Recovered files - 1", ((TextView) recover.findViewById(R.id.album_title)).getText().toString());
        assertEquals("Done", button.getText().toString());
        button.performClick();
        assertTrue(recover.isFinishing());
    }
}
