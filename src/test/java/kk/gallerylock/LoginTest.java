/*
 * Checks sign-in to the vault: first-time PIN creation, login with right and wrong PINs, the
 * lockout after five failures, break-in selfies, changing the PIN, creating and comparing an
 * unlock pattern, and the locked-app mode that broadcasts a pass. Tests press keypad children and
 * send touch events to LockPatternView, then advance the main looper by a given number of
 * milliseconds so delayed checks, resets and countdowns run. The stored PIN is read straight from
 * the logininfo table, and AppStartTest.savePin seeds it where a PIN must already exist.
 */
package kk.gallerylock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.kk.android.lockpattern.CreatePatternActivity;
import com.kk.android.lockpattern.LockPatternActivity;
import com.kk.android.lockpattern.LockPatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import app.settings.IntruderDataStore;
import inno.calculator.vault.R;
import kk.commonutils.DatabaseHelper;
import kk.commonutils.FileOperations;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("kk", Context.MODE_PRIVATE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    private void idle(long millis) {
        // Only moves the looper clock forward, running messages that fall due within the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String storedPin() {
        Cursor c = new DatabaseHelper(app).dbHelper.getReadableDatabase().rawQuery("select password from logininfo", null);
        // The first row's password, or null when no PIN has been stored.
        String pin = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return pin;
    }

    /** Presses the keypad keys (tags 1..9 digits, 11 zero) of a LoginActivity/PasswordChangeActivity. */
    private void type(Activity activity, String digits) {
        ViewGroup keys = activity.findViewById(R.id.keyContainer);
        for (char d : digits.toCharArray()) {
            // Keypad child index is tag minus one: digits 1 to 9 are children 0 to 8 and '0' is
            // tag 11, child 10; "2580" presses children 1, 4, 7 and 10.
            int tag = d == '0' ? 11 : d - '0';
            keys.getChildAt(tag - 1).performClick();
        }
        idle(50);
    }

    private void next(Activity activity) {
        activity.findViewById(R.id.bottom_next_button).performClick();
        idle(50);
    }

    /** Draws the cells (0..8, row by row) on the activity's pattern view by touch. */
    private void draw(Activity activity, int... cells) {
        LockPatternView view = activity.findViewById(R.id.lockpattern_view);
        // The view must have a size before cell centres can be worked out; 300x300 gives a 3x3
        // grid.
        view.layout(0, 0, 300, 300);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // The first cell starts the gesture and the rest extend it; cell 5 is column 5 % 3 =
            // 2, row 5 / 3 = 1.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action,
                    view.getCenterX(cells[i] % 3), view.getCenterY(cells[i] / 3), 0));
        }
        int last = cells[cells.length - 1];
        // Lifting at the last cell ends the gesture and hands the pattern to the activity.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + cells.length, MotionEvent.ACTION_UP,
                view.getCenterX(last % 3), view.getCenterY(last / 3), 0));
        idle(50);
    }

    private Class<?> nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Null when nothing was started or the intent names no component, e.g. a broadcast-style
        // or implicit intent.
        return next == null || next.getComponent() == null ? null : classOf(next);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // Turns the target's name into a Class so it can be compared with the expected class.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void firstStartCreatesPinRefusingMismatchAndOpensRecoveryEmail() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView display = login.findViewById(R.id.txtDisplay);
        assertEquals(login.getString(R.string.create_password_4_8), display.getText().toString());

        type(login, "123");
        next(login);
        // Fewer than four digits leaves the screen asking for a new PIN.
        assertEquals("under 4 digits starts over", login.getString(R.string.create_password_4_8), display.getText().toString());

        type(login, "1234");
        next(login);
        assertEquals(login.getString(R.string.re_enter_password), display.getText().toString());
        type(login, "1235");
        next(login);
        // A differing second entry shows a toast and stores nothing, and the flow starts over from
        // the first entry.
        assertEquals(login.getString(R.string.incorrect), ShadowToast.getTextOfLatestToast());
        assertNull(storedPin());

        type(login, "1234");
        next(login);
        type(login, "1234");
        next(login);
        assertEquals("1234", storedPin());
        // A brand-new PIN leads on to setting a recovery address.
        assertEquals(RecoveryEmailActivity.class, nextStarted(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void rightPinOpensVaultOrRecoveryEmail() {
        AppStartTest.savePin("2580");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The right PIN is accepted as soon as it is typed, with no next press.
        type(login, "2580");
        assertEquals("no recovery address yet", RecoveryEmailActivity.class, nextStarted(login));

        prefs.edit().putString("recovery_mail", "me@example.com").commit();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, "2580");
        // Once a recovery address is stored, the right PIN opens the vault itself.
        assertEquals(GalleryMainActivity.class, nextStarted(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void fiveWrongPinsLockTheLoginForTheWait() {
        AppStartTest.savePin("2580");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (int i = 0; i < 4; i++) {
            type(login, "1111");
            // Two seconds between tries let the wrong-PIN message play out and the entry clear.
            idle(2000);
        }
        assertNull("four wrong PINs do not lock", nextStarted(login));
        assertEquals(login.getString(R.string.wrong_password),
                ((TextView) login.findViewById(R.id.txtDisplayAfterCreatePin)).getText().toString());
        type(login, "1111");
        idle(2000);
        // The fifth wrong PIN in a row opens the wait screen.
        assertEquals(PasswordAttemptActivity.class, nextStarted(login));

        // while the wait runs, a new login goes straight to the wait, which shows the countdown
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(PasswordAttemptActivity.class, nextStarted(again));
        PasswordAttemptActivity wait = Robolectric.buildActivity(PasswordAttemptActivity.class).setup().get();
        // The wait screen states how many wrong entries caused it.
        assertTrue(((TextView) wait.findViewById(R.id.text_msg)).getText().toString().contains("5 incorrect entries"));
        // Twenty-one seconds of looper time run the countdown to its end.
        idle(21000);
        assertEquals("back to the PIN login when the wait ends", LoginActivity.class, nextStarted(wait));
    }

    @Test
    public void breakInSelfieAfterTheSetNumberOfWrongPins() {
        AppStartTest.savePin("2580");
        // The stored index 1 stands for the second choice in the setting.
        prefs.edit().putInt("intruder_noof_times", 1).commit(); // "2 times"
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front camera must be known for a selfie to be taken.
        ShadowCamera.addCameraInfo(0, front);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, "1111");
        idle(2000);
        assertEquals(0, prefs.getInt("new_intruder_count", 0));
        type(login, "1111");
        idle(2000);
        // The second wrong PIN reaches the set number and takes one selfie.
        assertEquals(1, prefs.getInt("new_intruder_count", 0));
        assertEquals("the selfie is listed", 1, IntruderDataStore.loadIntruderMap(login).size());
        type(login, "1111");
        idle(2000);
        // Further wrong PINs on the same screen take no more selfies.
        assertEquals("one selfie per screen", 1, prefs.getInt("new_intruder_count", 0));
    }

    @Test
    public void changePinThenLogInWithIt() {
        AppStartTest.savePin("2580");
        prefs.edit().putString("recovery_mail", "me@example.com").commit();
        PasswordChangeActivity change = Robolectric.buildActivity(PasswordChangeActivity.class).setup().get();
        TextView display = change.findViewById(R.id.txtDisplay);
        type(change, "9999");
        next(change);
        // The current PIN is checked first, and a wrong one is refused on the spot.
        assertEquals(change.getString(R.string.wrong_password), display.getText().toString());
        type(change, "2580");
        next(change);
        type(change, "1470");
        next(change);
        type(change, "1470");
        // After the right current PIN, the new PIN is typed twice; the screen closes once both
        // match.
        next(change);
        assertTrue(change.isFinishing());
        assertEquals("1470", storedPin());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, "2580");
        idle(2000);
        // The old PIN is refused after the change.
        assertNull("the old PIN no longer opens", nextStarted(login));
        type(login, "1470");
        assertEquals(GalleryMainActivity.class, nextStarted(login));
    }

    @Test
    public void newPinTakesAtMostEightDigits() {
        AppStartTest.savePin("2580");
        PasswordChangeActivity change = Robolectric.buildActivity(PasswordChangeActivity.class).setup().get();
        type(change, "2580");
        next(change);
        // The ninth digit is not taken, so the first entry is 12345678 and the eight-digit
        // confirmation matches it.
        type(change, "123456789");
        next(change);
        type(change, "12345678");
        next(change);
        assertTrue(change.isFinishing());
        assertEquals("12345678", storedPin());
    }

    @Test
    public void createPatternThenLogInWithItAndRefuseAWrongOne() {
        // The create action with PatternChangesActivity starts a new-pattern flow.
        Intent create = new Intent(CreatePatternActivity.ACTION_CREATE_PATTERN, null, app, PatternChangesActivity.class);
        PatternChangesActivity changes = Robolectric.buildActivity(PatternChangesActivity.class, create).setup().get();
        draw(changes, 0, 1, 2);
        // Three dots are too few, so the screen stays open; the idle lets the refused drawing
        // clear.
        assertFalse("three dots are too few", changes.isFinishing());
        idle(1500);
        draw(changes, 0, 1, 2, 5, 8);
        idle(1500);
        // The same five-dot pattern drawn twice, once to set and once to confirm, ends the flow
        // with RESULT_OK and the pattern in EXTRA_PATTERN.
        draw(changes, 0, 1, 2, 5, 8);
        assertTrue(changes.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(changes).getResultCode());
        char[] pattern = shadowOf(changes).getResultIntent().getCharArrayExtra(CreatePatternActivity.EXTRA_PATTERN);
        assertNotNull(pattern);
        // Saving and loading back the pattern feeds the compare screen what a real start would.
        FileOperations.savePattern(pattern, app);

        Intent compare = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, app, LoginPatternActivity.class);
        compare.putExtra(LockPatternActivity.EXTRA_PATTERN, FileOperations.loadPattern(app));
        LoginPatternActivity login = Robolectric.buildActivity(LoginPatternActivity.class, compare).setup().get();
        draw(login, 0, 4, 8, 5);
        // A wrong pattern neither opens anything nor closes the screen; the idle lets it clear
        // before the next try.
        assertNull("a wrong pattern is refused", nextStarted(login));
        assertFalse(login.isFinishing());
        idle(1500);
        draw(login, 0, 1, 2, 5, 8);
        // The saved pattern opens the vault.
        assertEquals(GalleryMainActivity.class, nextStarted(login));
    }

    @Test
    public void lockedAppModeBroadcastsApplicationPassed() {
        AppStartTest.savePin("2580");
        // "from" set to "outside" with a package name makes the login stand in front of another
        // app instead of opening the vault.
        Intent intent = new Intent(app, LoginActivity.class).putExtra("from", "outside").putExtra("packagename", "com.example.mail");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        type(login, "2580");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The pass is the last broadcast sent; it names the package it unlocks.
        Intent passed = sent.get(sent.size() - 1);
        assertEquals("ACTION_APPLICATION_PASSED", passed.getAction());
        assertEquals("com.example.mail", passed.getStringExtra("EXTRA_PACKAGE_NAME"));
        assertTrue(login.isFinishing());
        assertNull("the vault is not opened", nextStarted(login));
    }
}
