/*
 * Robolectric checks of IndividualSettingActivity, opened with the extras the drawer uses: "type"
 * picks a SettingType page, and "from" set to "home" opens the break-in list. Each test taps
 * through a page, then checks the "kk" SharedPreferences values other screens read, the activities
 * started and the dialogs shown. The secret-door tests also launch the app as the launcher would
 * and follow the long-press on the disguise through to LoginActivity. Camera info and granted
 * permissions are set on Robolectric shadows before the activity opens.
 */
package app.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.kk.android.lockpattern.CreatePatternActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import inno.calculator.vault.R;
import kk.commonutils.FileOperations;
import kk.gallerylock.LoginActivity;
import kk.gallerylock.MainActivity.SettingType;
import kk.gallerylock.PatternChangesActivity;
import kk.gallerylock.RecoveryEmailActivity;
import kk.gallerylock.AppStartTest;
import ui.dialog.ConfirmDialog;

/** The settings screens as the drawer opens them (IndividualSettingActivity with its extras). */
@RunWith(RobolectricTestRunner.class)
public class IndividualSettingActivityTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The "kk" file is the one the app reads its settings from, including the "shutter_sound"
        // flag used when a break-in photo is taken.
        prefs = app.getSharedPreferences("kk", Context.MODE_PRIVATE);
    }

    private ActivityController<IndividualSettingActivity> open(Intent extras) {
        // The title extra is added first and the caller's extras are merged on top of it.
        Intent intent = new Intent(app, IndividualSettingActivity.class).putExtra("title", "Settings").putExtras(extras);
        return Robolectric.buildActivity(IndividualSettingActivity.class, intent).setup();
    }

    private IndividualSettingActivity open(SettingType type) {
        return open(new Intent().putExtra("type", type)).get();
    }

    /**
     * Runs the tasks posted to the main looper, such as fragment switches and dialog showing,
     * before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void generalSettingsAreStoredUnderTheKeysTheAppReads() {
        IndividualSettingActivity a = open(SettingType.GENERAL);

        SwitchCompat trash = a.findViewById(R.id.trash_enabled_click);
        // With nothing stored yet the trash switch shows on, and one tap stores false under
        // "trash_enabled".
        assertTrue(trash.isChecked());
        trash.performClick();
        assertFalse(prefs.getBoolean("trash_enabled", true));

        a.findViewById(R.id.slide_show_click).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // Picks the fourth choice (position and id 3); the index is stored as-is under "slideshow"
        // and the row shows it as "5 Sec".
        choices.performItemClick(choices.getAdapter().getView(3, null, choices), 3, 3);
        assertEquals(3, prefs.getInt("slideshow", 0));
        assertEquals("5 Sec", ((TextView) a.findViewById(R.id.slide_show_text)).getText().toString());

        a.findViewById(R.id.manage_email_click).performClick();
        Intent email = shadowOf(a).getNextStartedActivity();
        assertEquals(RecoveryEmailActivity.class.getName(), email.getComponent().getClassName());
        assertEquals("settings", email.getStringExtra("coming_from"));

        // the premium row opens the purchase, which the billing stand-in answers unpaid
        a.findViewById(R.id.buy_premium_click).performClick();
        // The toast text comes from asking the billing service whether premium is owned; since it
        // is not, the purchased flag stays false and the ad-free row stays visible.
        assertEquals(a.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(a.purchased);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ad_free_layout).getVisibility());
    }

    @Test
    public void patternLockTurnsOnWithTheDrawnPattern() {
        IndividualSettingActivity a = open(SettingType.PIN);
        // Turning the switch on only starts pattern creation; nothing is stored until the result
        // comes back.
        a.findViewById(R.id.pattern_lock_switch).performClick();

        Intent create = shadowOf(a).getNextStartedActivity();
        assertEquals(PatternChangesActivity.class.getName(), create.getComponent().getClassName());
        assertEquals(CreatePatternActivity.ACTION_CREATE_PATTERN, create.getAction());

        // The result carries the drawn pattern as a char array; once it is accepted, "locktype"
        // holds the enable string and FileOperations returns the same pattern.
        char[] pattern = "0124".toCharArray();
        shadowOf(a).receiveResult(create, Activity.RESULT_OK,
                new Intent().putExtra(CreatePatternActivity.EXTRA_PATTERN, pattern));
        assertEquals(a.getString(R.string.enable), prefs.getString("locktype", ""));
        assertArrayEquals(pattern, FileOperations.loadPattern(a));
    }

    @Test
    public void breakInSelfieAsksOnceForTheCameraAndTurnsOn() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 is registered as front-facing before the page opens.
        ShadowCamera.addCameraInfo(0, front);
        IndividualSettingActivity a = open(SettingType.BREAK_ALERT);
        // into the list of attempts and back: the permission answer must reach the visible switch
        a.findViewById(R.id.breakin_attempts_click).performClick();
        idle();
        a.onBackPressed();
        idle();
        SwitchCompat selfie = a.findViewById(R.id.intruder_switch);
        assertFalse(selfie.isChecked());

        // The first tap shows exactly one explanation dialog, and the switch stays off until the
        // camera permission is answered.
        selfie.performClick();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(selfie.isChecked());
        ConfirmDialog explain = (ConfirmDialog) ShadowDialog.getLatestDialog();
        explain.findViewById(R.id.got_it_button).performClick();
        // Pressing the dialog's button is what requests CAMERA, with request code 2909.
        assertEquals(2909, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        // The permission is granted on the shadow before the result arrives, so any re-check made
        // while handling it also sees CAMERA as granted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(2909, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(selfie.isChecked());
        assertTrue(prefs.getBoolean("intruder_selfie", false));
    }

    @Test
    public void breakInListShowsThePhotoWithTheAppAndDeletesIt() throws Exception {
        // Sets up a saved photo and its record the same way a break-in capture does: a file in the
        // intruder folder, registered through IntruderDataStore with the app's own package. Any
        // activity will do as the context.
        File dir = new File(Environment.getExternalStorageDirectory(), ".innocalvault/intruder");
        dir.mkdirs();
        File photo = new File(dir, "intruder_1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        Activity any = Robolectric.buildActivity(Activity.class).create().get();
        IntruderDataStore.addIntruder(photo.toString(), app.getPackageName(), any);
        prefs.edit().putInt("new_intruder_count", 1).commit();

        // Opening from home shows the stored count of new selfies and then resets
        // "new_intruder_count" to 0.
        IndividualSettingActivity a = open(new Intent().putExtra("from", "home")).get();
        assertEquals("1 new intruder selfies captured",
                ((TextView) a.findViewById(R.id.new_intruder_count_text)).getText().toString());
        assertEquals(0, prefs.getInt("new_intruder_count", -1));

        ListView list = a.findViewById(R.id.listview1);
        ListAdapter adapter = list.getAdapter();
        assertEquals(1, adapter.getCount());
        View row = adapter.getView(0, null, list);
        String when = ((TextView) row.findViewById(R.id.time_text)).getText().toString();
        // The row's time text starts with the label of the app recorded for the photo, followed by
        // " at ".
        assertTrue(when, when.startsWith(a.getString(R.string.app_name) + " at "));

        // Tapping the thumbnail shows the full image inside the fragment; back then closes only
        // that image, and the activity stays open.
        row.findViewById(R.id.imagechild1).performClick();
        assertTrue(a.settingsFragment.fullImageShown);
        a.onBackPressed();
        assertFalse(a.settingsFragment.fullImageShown);
        assertFalse(a.isFinishing());

        // Deleting removes the photo file, its row and its stored record.
        row.findViewById(R.id.intruder_delete).performClick();
        assertFalse(photo.exists());
        assertEquals(0, adapter.getCount());
        assertTrue(IntruderDataStore.loadIntruderMap(a).isEmpty());
    }

    @Test
    public void eachSecretDoorIsChosenInItsFullView() {
        ActivityController<IndividualSettingActivity> settings = open(new Intent().putExtra("type", SettingType.SECRET_DOOR));
        IndividualSettingActivity a = settings.get();
        // Each door is listed with the row that opens it, the view to long-press in the full view,
        // and the value it should store.
        int[][] doors = {{R.id.empty_gallery_click, R.id.emoji_image, 1},
                {R.id.loading_screen_click, R.id.emoji_image, 2},
                {R.id.force_close_click, R.id.force_close_container, 3}};
        for (int[] door : doors) {
            a.findViewById(door[0]).performClick();
            Intent preview = shadowOf(a).getNextStartedActivity();
            assertEquals(SecretDoorFullViewActivity.class.getName(), preview.getComponent().getClassName());
            // The full view opened from settings is a preview, so the hints at the bottom are
            // shown.
            SecretDoorFullViewActivity full = Robolectric.buildActivity(SecretDoorFullViewActivity.class, preview).setup().get();
            assertEquals(View.VISIBLE, full.findViewById(R.id.bottom_hints).getVisibility());
            full.findViewById(door[1]).performLongClick();
            assertEquals(door[2], prefs.getInt("secret_door_value", 0));
            assertTrue(prefs.getBoolean("secret_door_onoff", false));
        }

        // Pausing and resuming the screen refreshes it: the force-close row is marked as selected,
        // and the on/off switch is enabled now that a door is chosen.
        settings.pause().resume();
        assertFalse(a.isFinishing());
        assertTrue(((TextView) a.findViewById(R.id.force_close_text)).getText().toString().endsWith("(selected)"));
        assertTrue(a.findViewById(R.id.secret_door_onoff).isEnabled());
    }

    /** Starts the app as the launcher does, with a login stored; returns the intent of the screen shown. */
    private Intent startApp() throws Exception {
        // Storage permissions and a saved PIN let the launch get past its checks; the intent of
        // the first screen started is returned.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppStartTest.savePin("1234");
        return AppStartTest.launch().getIntent();
    }

    @Test
    public void chosenDoorShowsAtStartAndItsLongPressLeadsToTheLogin() throws Exception {
        prefs.edit().putBoolean("secret_door_onoff", true).putInt("secret_door_value", 1).commit();
        Intent door = startApp();
        // Door value 1 starts the full view in its empty-gallery mode.
        assertEquals(SecretDoorFullViewActivity.FullViewScreen.EMPTY_GALLERY_SCREEN, door.getSerializableExtra("type"));
        SecretDoorFullViewActivity full = Robolectric.buildActivity(SecretDoorFullViewActivity.class, door).setup().get();
        // At startup the disguise shows without the toolbar and hints that the preview has.
        assertEquals(View.GONE, full.findViewById(R.id.my_awesome_toolbar).getVisibility());
        assertEquals(View.GONE, full.findViewById(R.id.bottom_hints).getVisibility());
        // A long press leads to LoginActivity and finishes the disguise, so going back from the
        // login does not return to it.
        full.findViewById(R.id.emoji_image).performLongClick();
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(full).getNextStartedActivity().getComponent().getClassName());
        assertTrue(full.isFinishing());

        // door 3: the fake "has stopped" dialog
        prefs.edit().putInt("secret_door_value", 3).commit();
        door = startApp();
        // Door 3 starts its own activity instead of the full view.
        assertEquals(SecretDoorForceCloseActivity.class.getName(), door.getComponent().getClassName());
        SecretDoorForceCloseActivity crash = Robolectric.buildActivity(SecretDoorForceCloseActivity.class, door).setup().get();
        crash.findViewById(R.id.force_close_container).performLongClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(crash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(crash.isFinishing());
    }
}
