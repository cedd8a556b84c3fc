/*
 * Exercises the calculator screens that hide the vault. press turns characters into keypad button
 * clicks and display reads the result field; CalculatorTest reuses both. Each test first writes
 * the "kk" shared preferences, then starts an activity with a "password" extra of 1234, types keys
 * and inspects the activities, permission requests and dialogs that Robolectric recorded. On
 * CalculatorLollipop the right code leads to GalleryMainActivity after a storage-permission step,
 * or only on "=" when the equal setting is on. The code 113355 leads to recovery.
 */
package kk.calc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import inno.calculator.vault.R;
import kk.gallerylock.GalleryMainActivity;
import kk.gallerylock.PasswordRecoverySendActivity;

@RunWith(RobolectricTestRunner.class)
public class CalculatorLollipopTest {

    /**
     * Both storage permissions, passed back to onRequestPermissionsResult and granted up front in
     * the equal-key test.
     */
    static final String STORAGE[] = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Presses the keys named by the characters of keys: digits, . + - * / = d(elete) c(lear). */
    public static void press(Activity activity, String keys) {
        // Each character is one click. Any character outside the listed keys falls to the digit
        // lookup, so for example 'x' gives index 72 and throws ArrayIndexOutOfBoundsException.
        for (char c : keys.toCharArray()) {
            int id;
            switch (c) {
                case '.': id = R.id.calc_dec_point; break;
                case '+': id = R.id.calc_op_add; break;
                case '-': id = R.id.calc_op_sub; break;
                case '*': id = R.id.calc_op_mul; break;
                case '/': id = R.id.calc_op_div; break;
                case '=': id = R.id.calc_equal; break;
                case 'd': id = R.id.calc_del; break;
                case 'c': id = R.id.calc_clear; break;
                // The character's offset from '0' is the digit; for example, '7' minus '0' is 7
                // and picks calc_digit_7.
                default: id = DIGITS[c - '0'];
            }
            activity.findViewById(id).performClick();
        }
    }

    /**
     * Indexed by digit value, so the entries must stay in the order 0 to 9.
     */
    static final int[] DIGITS = {R.id.calc_digit_0, R.id.calc_digit_1, R.id.calc_digit_2, R.id.calc_digit_3,
            R.id.calc_digit_4, R.id.calc_digit_5, R.id.calc_digit_6, R.id.calc_digit_7, R.id.calc_digit_8,
            R.id.calc_digit_9};

    public static String display(Activity activity) {
        return ((TextView) activity.findViewById(R.id.calc_display)).getText().toString();
    }

    /**
     * Accepts only Boolean and String values; anything else fails the String cast. commit writes
     * synchronously, so an activity started next reads the new value.
     */
    private static void prefs(String key, Object value) {
        android.content.SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("kk", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, (String) value);
        e.commit();
    }

    private static <T extends Activity> T start(Class<T> type) {
        // Every activity gets 1234 as its password extra, which is the code the tests type to open
        // the vault.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("password", "1234");
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void sumOnKeypad() {
        // firstTime false keeps the first-start hint dialog out of the way;
        // firstStartShowsHintOnce relies on the default instead.
        prefs("firstTime", false);
        CalculatorLollipop calc = start(CalculatorLollipop.class);
        press(calc, "12+30=");
        assertEquals("42", display(calc));
        // A result that is not the password starts no activity.
        assertNull(shadowOf(calc).getNextStartedActivity());
    }

    @Test
    public void firstStartShowsHintOnce() {
        start(CalculatorLollipop.class);
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint != null && hint.isShowing());
        // Clearing the recorded dialogs means a dialog after the second start could only come from
        // that start, so its absence shows the first start stored that the hint was shown.
        ShadowDialog.reset();
        start(CalculatorLollipop.class);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rightPasswordOpensVaultAfterStoragePermission() {
        prefs("firstTime", false);
        CalculatorLollipop calc = start(CalculatorLollipop.class);
        press(calc, "1234");
        // no storage permission yet: it is requested first, the vault waits for the answer
        assertEquals(2909, shadowOf(calc).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started activity, so it is taken off the
        // queue before checking that nothing else, such as the vault, was started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(calc).getNextStartedActivity().getAction());
        assertNull(shadowOf(calc).getNextStartedActivity());
        calc.onRequestPermissionsResult(2909, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(GalleryMainActivity.class.getName(),
                shadowOf(calc).getNextStartedActivity().getComponent().getClassName());
        assertTrue(calc.isFinishing());
    }

    @Test
    public void wrongPasswordAndDeniedPermissionKeepVaultShut() {
        prefs("firstTime", false);
        CalculatorLollipop calc = start(CalculatorLollipop.class);
        press(calc, "1235=");
        assertNull(shadowOf(calc).getNextStartedActivity());
        assertFalse(calc.isFinishing());
        // "c" clears the display first, so the next four digits form exactly the password.
        press(calc, "c1234");
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(calc).getNextStartedActivity().getAction());
        calc.onRequestPermissionsResult(2909, STORAGE,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(calc).getNextStartedActivity());
        assertFalse(calc.isFinishing());
    }

    @Test
    public void equalSettingOpensOnlyOnEqual() {
        prefs("firstTime", false);
        prefs("enter_equal_to_login", true);
        // With the permissions already granted there is no request step, so the only thing left to
        // test is the key that opens the vault.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        CalculatorLollipop calc = start(CalculatorLollipop.class);
        press(calc, "1234");
        // In this mode the password alone starts nothing until "=" is pressed.
        assertNull(shadowOf(calc).getNextStartedActivity());
        press(calc, "=");
        assertEquals(GalleryMainActivity.class.getName(),
                shadowOf(calc).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void code113355LeadsToRecovery() {
        prefs("firstTime", false);
        CalculatorLollipop calc = start(CalculatorLollipop.class);
        press(calc, "113355");
        // no recovery e-mail stored: an info dialog
        assertNull(shadowOf(calc).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Once a recovery address is stored, the same code opens PasswordRecoverySendActivity
        // instead of the dialog.
        prefs("recovery_mail", "me@example.com");
        press(calc, "c113355");
        Intent next = shadowOf(calc).getNextStartedActivity();
        assertEquals(PasswordRecoverySendActivity.class.getName(), next.getComponent().getClassName());
        // The password handed on is the one from the intent extra set in start.
        assertEquals("1234", next.getStringExtra("password"));
    }

    @Test
    public void previousCalculatorOpensVaultWithoutPermissionStep() {
        prefs("firstTime", false);
        CalculatorPrevious calc = start(CalculatorPrevious.class);
        // CalculatorPrevious opens the vault as soon as 1234 is typed, with no permission request
        // recorded first.
        press(calc, "1234");
        assertEquals(GalleryMainActivity.class.getName(),
                shadowOf(calc).getNextStartedActivity().getComponent().getClassName());
        assertTrue(calc.isFinishing());
    }
}
