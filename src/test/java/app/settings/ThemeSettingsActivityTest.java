/*
 * Robolectric checks of ThemeSettingsActivity. Colour-theme buttons sit in the header row of a
 * HeaderGridView, and lock-screen background tiles follow: the predefined pictures, the user's own
 * pictures from DeviceInfo.themesPath, and an add tile. The helpers turn a tile index into an
 * adapter position by skipping the header cells. Each choice is checked in the "kk" prefs and then
 * as read back by a fresh ThemeSettingsActivity, ThemeUtils or LoginActivity.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import inno.calculator.vault.R;
import kk.commonutils.DeviceInfo;
import kk.commonutils.HeaderGridView;
import kk.commonutils.ThemeUtils;
import kk.gallerylock.LoginActivity;

/** The theme screen: colour themes and the lock-screen backgrounds. */
@RunWith(RobolectricTestRunner.class)
public class ThemeSettingsActivityTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("kk", Context.MODE_PRIVATE);
        // Deletes the files directly in the themes folder so that pictures saved by an earlier
        // test do not change the tile count.
        File[] left = new File(DeviceInfo.themesPath).listFiles(); // DeviceInfo outlives a test
        for (int i = 0; left != null && i < left.length; i++) left[i].delete();
    }

    private ThemeSettingsActivity open() {
        return Robolectric.buildActivity(ThemeSettingsActivity.class).setup().get();
    }

    /** Grid cells before the first background tile: the header row of colour themes. */
    private static int headerCells(Activity a) {
        HeaderGridView grid = a.findViewById(R.id.imageGrid);
        // Each header takes a whole row in the adapter, so the header cells are the header count
        // times the column count. For example, one header and three columns put tile 0 at adapter
        // position 3.
        return grid.getHeaderViewCount() * grid.getNumColumns();
    }

    private static int tileCount(Activity a) {
        return ((HeaderGridView) a.findViewById(R.id.imageGrid)).getAdapter().getCount() - headerCells(a);
    }

    private static View tile(Activity a, int position) {
        HeaderGridView grid = a.findViewById(R.id.imageGrid);
        return grid.getAdapter().getView(headerCells(a) + position, null, grid);
    }

    @Test
    public void pickingThemeFiveRecoloursTheAppAndAsksForARestart() {
        // The flag is static and would keep its value from an earlier test, so it is reset first.
        DeviceInfo.themeChanged = false;
        ThemeSettingsActivity a = open();
        a.findViewById(R.id.theme5_but).performClick();

        assertEquals(5, prefs.getInt("current_theme", 1));
        assertTrue(DeviceInfo.themeChanged);
        // A new activity picks up theme 5, so its primary colour is topbar_color5.
        ThemeSettingsActivity next = open();
        assertEquals(app.getResources().getColor(R.color.topbar_color5, null), ThemeUtils.getPrimaryColor(next));
    }

    @Test
    public void pickingABackgroundStoresWhatTheLoginScreensReadAndPickingAgainClearsIt() {
        ThemeSettingsActivity a = open();
        assertEquals(12, tileCount(a)); // img_1..img_11 and the add tile
        // Tile 4 is the fifth picture, img_5. Clicking its overlay stores it as a predefined
        // background, and only that tile shows the tick.
        tile(a, 4).findViewById(R.id.theme_top_overlay).performClick();

        assertEquals(ThemeUtils.LockScreenThemeType.PRE_DEFINED.ordinal(), prefs.getInt("lock_screen_theme_type", -1));
        assertEquals(R.drawable.img_5, prefs.getInt("lock_screen_theme_resource_id", -1));
        assertEquals(View.VISIBLE, tile(a, 4).findViewById(R.id.selected_tic).getVisibility());
        assertEquals(View.GONE, tile(a, 3).findViewById(R.id.selected_tic).getVisibility());
        // The PIN login screen shows the stored background.
        LoginActivity pin = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, pin.findViewById(R.id.background_img).getVisibility());

        // Clicking the chosen tile again clears the choice: the resource id becomes -1 and the
        // tick goes away.
        tile(a, 4).findViewById(R.id.theme_top_overlay).performClick();
        assertEquals(-1, prefs.getInt("lock_screen_theme_resource_id", 0));
        assertEquals(View.GONE, tile(a, 4).findViewById(R.id.selected_tic).getVisibility());
    }

    @Test
    public void ownPictureIsCroppedIntoTheThemesFolderOfferedAndApplied() throws Exception {
        ThemeSettingsActivity a = open();
        // Tile 11, after the eleven pictures, is the add tile; clicking it starts the crop screen
        // with an output file in the themes folder.
        tile(a, 11).findViewById(R.id.imageview_background1).performClick();

        Intent crop = shadowOf(a).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        Uri output = crop.getParcelableExtra("CROP_IMAGE_EXTRA_OUTPUT");
        File picture = new File(output.getPath());
        assertEquals(new File(DeviceInfo.themesPath), picture.getParentFile());
        try (FileOutputStream out = new FileOutputStream(picture)) { // what the crop screen writes
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, output));

        // The cropped picture becomes a user-defined background stored by path. It takes tile 11,
        // with tick and delete button, and moves the add tile to 12, so there are 13 tiles.
        assertEquals(ThemeUtils.LockScreenThemeType.USER_DEFINED.ordinal(), prefs.getInt("lock_screen_theme_type", -1));
        assertEquals(picture.getAbsolutePath(), prefs.getString("lock_screen_theme_path", ""));
        assertEquals(13, tileCount(a));
        View own = tile(a, 11);
        assertEquals(View.VISIBLE, own.findViewById(R.id.selected_tic).getVisibility());
        assertEquals(View.VISIBLE, own.findViewById(R.id.theme_delete).getVisibility());
    }

    @Test
    public void withNoBackgroundChosenASavedPictureIsNotMarked() throws Exception {
        new File(DeviceInfo.themesPath).mkdirs();
        // An empty file in the themes folder counts as a saved picture and appears as tile 11.
        // With no background chosen, that tile is not marked.
        new FileOutputStream(new File(DeviceInfo.themesPath, "1")).close();
        ThemeSettingsActivity a = open();
        assertEquals(13, tileCount(a));
        assertEquals(View.GONE, tile(a, 11).findViewById(R.id.selected_tic).getVisibility());
    }
}
