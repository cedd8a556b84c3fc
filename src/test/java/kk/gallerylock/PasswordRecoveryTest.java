/*
 * Robolectric tests for two screens: the one that takes the recovery mail address and the one that
 * mails the PIN. The address tests type into RecoveryEmailActivity through enterAddress. They
 * check that a malformed address is refused with a toast, while a valid one is stored under
 * "recovery_mail" in the "kk" preferences. The send tests start a local RecoveryServer and point
 * the app at it with the "vault.recovery.url" system property. They then tap OK and poll with
 * waitForTask until "last_mail_sent" is stored or a toast appears. tearDown stops any server that
 * is still running and clears the property, so one test's endpoint cannot reach the next.
 */
package kk.gallerylock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import inno.calculator.vault.R;
import kk.calc.CalculatorLollipop;
import server.RecoveryServer;

@RunWith(RobolectricTestRunner.class)
public class PasswordRecoveryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context app;
    private SharedPreferences prefs;
    /**
     * Set only by the send tests; it stays null elsewhere, so tearDown then has nothing to stop.
     */
    private RecoveryServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Opened under the name "kk" so the test reads the same values the screens write.
        prefs = app.getSharedPreferences("kk", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("vault.recovery.url");
    }

    /**
     * Runs the full create/start/resume lifecycle with setup(), types the address and presses
     * next. The activity is returned so callers can check whether it closed itself.
     */
    private RecoveryEmailActivity enterAddress(Intent intent, String address) {
        RecoveryEmailActivity activity = Robolectric.buildActivity(RecoveryEmailActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.email_edittext)).setText(address);
        activity.findViewById(R.id.bottom_next_button).performClick();
        return activity;
    }

    @Test
    public void recoveryAddressFromSettings_invalidRefused_validStored() {
        // The "settings" value of "coming_from" selects the path that only stores the address and
        // closes. The next test leaves the extra out and gets the first-time path instead.
        Intent fromSettings = new Intent(app, RecoveryEmailActivity.class).putExtra("coming_from", "settings");
        RecoveryEmailActivity refused = enterAddress(fromSettings, "not-an-address");
        assertEquals(app.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        // A refused address must neither reach the preferences nor close the screen.
        assertFalse(prefs.contains("recovery_mail"));
        assertFalse(refused.isFinishing());

        RecoveryEmailActivity accepted = enterAddress(fromSettings, "me@example.com");
        assertEquals("me@example.com", prefs.getString("recovery_mail", ""));
        assertTrue(accepted.isFinishing());
    }

    @Test
    public void firstTimeRecoveryAddress_goesOnToCalculatorWithPassword() {
        AppStartTest.savePin("2468");

        // With no "coming_from" extra, the screen continues to the calculator and hands on the PIN
        // saved just above as the "password" extra.
        RecoveryEmailActivity activity = enterAddress(new Intent(app, RecoveryEmailActivity.class), "me@example.com");
        Intent calculator = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalculatorLollipop.class.getName(), calculator.getComponent().getClassName());
        assertEquals("2468", calculator.getStringExtra("password"));
    }

    private PasswordRecoverySendActivity openSend() {
        Intent intent = new Intent(app, PasswordRecoverySendActivity.class).putExtra("password", "1357");
        return Robolectric.buildActivity(PasswordRecoverySendActivity.class, intent).setup().get();
    }

    /**
     * Polls up to 150 times, 20 ms apart (about 3 s in all), idling the main looper each round so
     * the send task's posted results run. It stops early on success ("last_mail_sent" stored) or
     * failure (any toast). It never fails by itself; the caller's assertions report a timeout.
     */
    private void waitForTask() throws InterruptedException {
        for (int i = 0; i < 150 && !prefs.contains("last_mail_sent") && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void sendPin_mailInOutbox_secondSendWithinTenMinutesRefused() throws Exception {
        File outbox = new File(tmp.getRoot(), "outbox.txt");
        // Port 0 is passed, so the real address has to be read back through getUrl below.
        server = new RecoveryServer("127.0.0.1", 0, outbox);
        server.start();
        System.setProperty("vault.recovery.url", server.getUrl());
        // commit() writes synchronously, so the address is in place before the activity reads it.
        prefs.edit().putString("recovery_mail", "me@example.com").commit();

        PasswordRecoverySendActivity activity = openSend();
        activity.findViewById(R.id.ok_button).performClick();
        waitForTask();
        assertTrue("last_mail_sent stored", prefs.contains("last_mail_sent"));
        // The server appends received mail to this file. Its text must show the recipient header
        // and the PIN 1357 taken from the "password" extra.
        String mail = new String(Files.readAllBytes(outbox.toPath()), StandardCharsets.UTF_8);
        assertTrue(mail, mail.contains("To: me@example.com"));
        assertTrue(mail, mail.contains("1357"));

        // A second screen opened at once finds a recent "last_mail_sent", hides OK and shows the
        // already-sent message instead of allowing a second mail.
        PasswordRecoverySendActivity again = openSend();
        assertEquals(View.GONE, again.findViewById(R.id.ok_button).getVisibility());
        assertEquals(app.getString(R.string.your_pin_has_been_sent_already),
                ((android.widget.TextView) again.findViewById(R.id.text_msg)).getText().toString());
    }

    @Test
    public void sendPin_screenLeftWhileSending_showsNoDialogOnIt() throws Exception {
        server = new RecoveryServer("127.0.0.1", 0, new File(tmp.getRoot(), "outbox.txt"));
        server.start();
        System.setProperty("vault.recovery.url", server.getUrl());
        prefs.edit().putString("recovery_mail", "me@example.com").commit();

        ActivityController<PasswordRecoverySendActivity> controller = Robolectric.buildActivity(
                PasswordRecoverySendActivity.class, new Intent().putExtra("password", "1357")).setup();
        controller.get().findViewById(R.id.ok_button).performClick();
        // The screen is torn down while the send is still running. Completion may store the
        // timestamp, but it must not open a result dialog on the destroyed activity, so the
        // progress dialog stays the latest one.
        controller.pause().stop().destroy();
        waitForTask();
        assertTrue("last_mail_sent stored", prefs.contains("last_mail_sent"));
        assertTrue("only the progress dialog was shown", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void failedSend_showsSendingFailed_andStoresNothing() throws Exception {
        server = new RecoveryServer("127.0.0.1", 0, new File(tmp.getRoot(), "outbox.txt"));
        server.start();
        System.setProperty("vault.recovery.url", server.getUrl());
        // Stopped after its URL was published, so the send goes to a closed port and fails.
        server.stop();
        // Nulled so tearDown does not stop the server a second time.
        server = null;
        prefs.edit().putString("recovery_mail", "me@example.com").commit();

        openSend().findViewById(R.id.ok_button).performClick();
        waitForTask();
        assertEquals(app.getString(R.string.sending_failed), ShadowToast.getTextOfLatestToast());
        // A failed send stores no timestamp, so the ten-minute refusal does not block a retry.
        assertFalse(prefs.contains("last_mail_sent"));
    }
}
