package kk.image.imagelocker;

import static kk.image.imagelocker.VaultTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import inno.calculator.vault.R;

@RunWith(RobolectricTestRunner.class)
public class LockFromPhoneTest {

    @Before
    public void setUp() {
        setUpVault();
    }

    private ImageListActivity openPhoneFolders(String album) {
        Intent intent = new Intent(app, ImageListActivity.class).putExtra("folder", album);
        ImageListActivity list = Robolectric.buildActivity(ImageListActivity.class, intent).setup().get();
        idle(0);
        return list;
    }

    private String tileText(GridView grid, int position, int id) {
        return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(id)).getText().toString();
    }

    @Test
    public void lockTwoFilesFromAPhoneFolder() throws Exception {
        File a = FakeMediaStore.addMedia(app, new File(ext, "DCIM/Camera/a.jpg"), false);
        File b = FakeMediaStore.addMedia(app, new File(ext, "DCIM/Camera/b.mp4"), true);
        File c = FakeMediaStore.addMedia(app, new File(ext, "DCIM/Camera/c.png"), false);
        FakeMediaStore.addMedia(app, new File(ext, "Pictures/d.jpg"), false);

        ImageListActivity list = openPhoneFolders("Main album");
        GridView tiles = list.findViewById(R.id.imageGrid);
        assertEquals(2, tiles.getAdapter().getCount());
        int camera = tileText(tiles, 0, R.id.folderNameDisplay).equals("Camera") ? 0 : 1;
        assertEquals("3", tileText(tiles, camera, R.id.countDisplay));

        // a tile's thumbnail opens the folder's files
        tiles.getAdapter().getView(camera, null, tiles).findViewById(R.id.imageview1).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ImageChildListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Camera", next.getStringExtra("foldername"));
        assertEquals("Main album", next.getStringExtra("outputFolder"));

        ImageChildListActivity child = Robolectric.buildActivity(ImageChildListActivity.class, next).setup().get();
        idle(0);
        GridView grid = child.findViewById(R.id.imageGrid);
        assertEquals(3, grid.getAdapter().getCount());
        // pick the photo and the video by path, whatever order the media store gave
        List<String> picked = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            String name = ((data.model.MediaItem) grid.getAdapter().getItem(i)).getFileName();
            if (!name.equals("c.png")) {
                tapItem(grid, i);
                picked.add(name);
            }
        }
        assertEquals("2 selected", child.getSupportActionBar().getTitle().toString());

        child.findViewById(R.id.lock_but).performClick();
        confirm();
        idle(5);
        assertEquals(1111, shadowOf(child).getResultCode());
        assertTrue(child.isFinishing());
        assertEquals(app.getString(R.string.successfully_locked), ShadowToast.getTextOfLatestToast());

        List<String> locked = rows("lockedfiles");
        assertEquals(2, locked.size());
        for (String row : locked) {
            String[] f = row.split("\\|");
            assertEquals("Main album", f[1]);
            assertTrue(f[2], picked.contains(f[2]));
            assertTrue(new File(ext, ".innocalvault/" + f[0]).exists());
        }
        assertFalse(a.exists());
        assertFalse(b.exists());
        assertTrue(c.exists());
        assertEquals(0, media.count(a.getAbsolutePath()));
        assertEquals(0, media.count(b.getAbsolutePath()));
        assertEquals(1, media.count(c.getAbsolutePath()));

        // the album shows them; the phone folder keeps only the unpicked file
        ArrayList<String> albums = new ArrayList<>();
        albums.add("Main album");
        Intent open = new Intent(app, ImageChildListHiddenActivity.class)
                .putExtra("foldername", "Main album").putStringArrayListExtra("allfolders", albums);
        ImageChildListHiddenActivity album = Robolectric.buildActivity(ImageChildListHiddenActivity.class, open).setup().get();
        assertEquals(2, ((GridView) album.findViewById(R.id.imageGrid)).getAdapter().getCount());

        GridView again = openPhoneFolders("Main album").findViewById(R.id.imageGrid);
        int cam = tileText(again, 0, R.id.folderNameDisplay).equals("Camera") ? 0 : 1;
        assertEquals("1", tileText(again, cam, R.id.countDisplay));
    }
}
