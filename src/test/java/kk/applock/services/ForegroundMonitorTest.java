/*
 * Runs DetectorService under Robolectric against faked usage stats. setUp installs two packages
 * and marks only BANK as locked in AppLockStore. Each test then starts the service, feeds
 * MOVE_TO_FOREGROUND events and looks for the activity the service launches. The service keeps its
 * own timing, so the helpers sleep and poll with time limits. The tests cover the PIN and pattern
 * lock screens, the pass broadcast that lets a locked app through until another app comes forward,
 * and the poll interval after the screen turns off and on.
 */
package kk.applock.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager;

import app.applock.lock_ui.AppLockStore;
import inno.calculator.vault.R;
import kk.gallerylock.LoginActivity;
import kk.gallerylock.LoginPatternActivity;

@RunWith(RobolectricTestRunner.class)
public class ForegroundMonitorTest {

    /**
     * These packages exist only through installPackage in setUp.
     */
    private static final String BANK = "com.example.bank";
    private static final String LAUNCHER = "com.example.launcher";

    private Application app;
    private ServiceController<DetectorService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String pkg : new String[]{BANK, LAUNCHER}) {
            PackageInfo pi = new PackageInfo();
            pi.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(pi);
        }
        // Only BANK is in the locked list, so bringing LAUNCHER forward must never start a lock
        // screen.
        AppLockStore.getInstance(app).saveLockedPackages(new String[]{BANK});
    }

    @After
    public void tearDown() {
        // service stays null when a test never calls startService. Destroying it otherwise stops
        // its polling before the next test.
        if (service != null) {
            service.destroy();
        }
    }

    /** The usage stats say pkg has just come to the front. */
    private void bringToFront(String pkg) throws InterruptedException {
        // The 5 ms pause makes each event's timestamp later than the one before, so the package
        // added last is also the newest even when two calls fall in the same millisecond.
        Thread.sleep(5);
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usm = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        // Adds both a daily usage record and a foreground event with the same timestamp, so pkg
        // looks newest in the aggregate stats and in the event stream alike.
        usm.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
        usm.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setTimeStamp(now)
                .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
    }

    private Intent waitForStartedActivity(long millis) throws InterruptedException {
        // Checks every 20 ms until millis has passed and returns null on timeout. For example, 400
        // gives 20 checks, which is the window a test allows for a lock screen that must not
        // appear.
        for (long t = 0; t < millis; t += 20) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private void startService() {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(DetectorService.class).create().startCommand(0, 1);
    }

    @Test
    public void lockedAppInFront_showsLockScreen_untilPassedAndAnotherAppComes() throws Exception {
        startService();
        bringToFront(LAUNCHER);
        assertNull("an app that is not locked passes", waitForStartedActivity(400));

        bringToFront(BANK);
        Intent lock = waitForStartedActivity(3000);
        assertNotNull("lock screen for the locked app", lock);
        assertEquals(LoginActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals("outside", lock.getStringExtra("from"));
        assertEquals(BANK, lock.getStringExtra("packagename"));
        // The service has no activity of its own, so the lock screen intent has to carry
        // FLAG_ACTIVITY_NEW_TASK. The mask ignores any other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        // the lock screen reports the right PIN: the bank app is let through
        app.sendBroadcast(new Intent("ACTION_APPLICATION_PASSED").setPackage(app.getPackageName())
                .putExtra("EXTRA_PACKAGE_NAME", BANK));
        // Idling the main looper delivers the broadcast to the service's receiver before BANK is
        // brought forward again. Without this step the pass might not be recorded yet.
        shadowOf(Looper.getMainLooper()).idle();
        bringToFront(BANK);
        assertNull(waitForStartedActivity(400));

        // another app comes to the front, then the bank again: locked again
        bringToFront(LAUNCHER);
        // Gives the service time to see LAUNCHER in front before BANK returns, so the switch away
        // is observed and the earlier pass is dropped.
        Thread.sleep(300);
        bringToFront(BANK);
        assertNotNull(waitForStartedActivity(3000));
    }

    @Test
    public void screenOffThenOn_pollsAsOftenAsBefore() {
        startService();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        // pollInterval is a static field on DetectorService, read directly after the screen-on
        // broadcast has been handled.
        assertEquals(100, DetectorService.pollInterval);
    }

    @Test
    public void patternLock_startsPatternScreen() throws Exception {
        // A locktype preference equal to the R.string.enable text selects the pattern lock screen
        // instead of the PIN one.
        app.getSharedPreferences("kk", Context.MODE_PRIVATE).edit()
                .putString("locktype", app.getString(R.string.enable)).commit();
        startService();
        bringToFront(BANK);
        Intent lock = waitForStartedActivity(3000);
        assertNotNull(lock);
        assertEquals(LoginPatternActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals("outside", lock.getStringExtra("from"));
    }
}
