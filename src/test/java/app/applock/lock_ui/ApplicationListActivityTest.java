/*
 * Robolectric checks of the app-lock list screen. setUp grants usage-stats access and registers
 * three launchable apps. Each test then starts ApplicationListActivity, waits through openList
 * until the background load hands an adapter to the list, and drives row taps or menu items. Lock
 * state is read back through the AppLockStore singleton for the application, so a second activity
 * in the same test sees the locks made in the first. The load either runs on its own, polled by
 * openList, or is captured in a list so the test decides when it runs.
 */
package app.applock.lock_ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

import android.app.Application;
import inno.calculator.vault.R;
import kk.applock.services.DetectorService;

@RunWith(RobolectricTestRunner.class)
public class ApplicationListActivityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted on the application's shadow, so every activity built afterwards in the test sees
        // the permission.
        shadowOf(app).grantPermissions(Manifest.permission.PACKAGE_USAGE_STATS);
        // The labels are already in alphabetical order, which the later position checks rely on:
        // Alpha at 0, Bravo at 1, Charlie at 2.
        installLauncherApp("com.example.alpha", "Alpha");
        installLauncherApp("com.example.bravo", "Bravo");
        installLauncherApp("com.example.charlie", "Charlie");
    }

    /**
     * Registers both an installed package and a ResolveInfo, so the app shows up as installed and
     * as launchable; the label is set on both the application and the activity info, so either one
     * read by the screen gives the same text.
     */
    private void installLauncherApp(String pkg, String label) {
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        spm.installPackage(pi);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.activityInfo.nonLocalizedLabel = label;
        ri.activityInfo.applicationInfo = pi.applicationInfo;
        // The ResolveInfo is registered against a MAIN plus LAUNCHER intent, the query used to
        // list launchable apps.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addResolveInfoForIntent(launcher, ri);
    }

    /** Starts the screen and waits for its background app list. */
    static ListView openList(ApplicationListActivity activity) throws InterruptedException {
        ListView list = activity.findViewById(R.id.gridView);
        // Polls up to 200 rounds of 20 ms, about four seconds. Each round lets the background
        // thread work, then idles the main looper so a posted result can set the adapter; the loop
        // stops as soon as an adapter exists.
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("app list loaded", list.getAdapter());
        // lay the rows out so they can be clicked
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static String label(ListView list, int pos) {
        // Section headers are drawn inside a row's view rather than added as items, so positions
        // index apps directly.
        return ((AppInfo) list.getAdapter().getItem(pos)).getLabel();
    }

    @Test
    public void lockTwoApps_theyAreStoredAndListedFirst() throws Exception {
        ApplicationListActivity activity = Robolectric.buildActivity(ApplicationListActivity.class).setup().get();
        ListView list = openList(activity);
        assertEquals("Alpha", label(list, 0));
        assertEquals("Charlie", label(list, 2));
        // the list loaded, so the detector service is started
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DetectorService.class.getName(), service.getComponent().getClassName());

        // Clicks Bravo and Charlie in the alphabetical list; each tap locks the tapped app, and
        // the stored array is compared in order.
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(2);
        assertArrayEquals(new String[]{"com.example.bravo", "com.example.charlie"},
                AppLockStore.getInstance(app).getLockedPackages());
        assertEquals(2, AppLockStore.getInstance(app).getLockedCount());

        // opened again: locked apps first, under "Protected Apps", then "All Apps"
        ApplicationListActivity again = Robolectric.buildActivity(ApplicationListActivity.class).setup().get();
        ListView list2 = openList(again);
        // Locked apps come first, alphabetical among themselves, and the unlocked ones follow:
        // Bravo, Charlie, then Alpha.
        assertEquals("Bravo", label(list2, 0));
        assertEquals("Charlie", label(list2, 1));
        assertEquals("Alpha", label(list2, 2));
        // A null convertView builds a fresh row, so the header text reflects the current data
        // rather than a recycled view.
        View first = list2.getAdapter().getView(0, null, list2);
        assertEquals("Protected Apps", ((TextView) first.findViewById(R.id.just_title)).getText().toString());
        View third = list2.getAdapter().getView(2, null, list2);
        assertEquals("All Apps", ((TextView) third.findViewById(R.id.just_title)).getText().toString());

        // tapping a locked app unlocks it; headers are worked out afresh (none left stale)
        shadowOf(list2).performItemClick(0);
        assertArrayEquals(new String[]{"com.example.charlie"}, AppLockStore.getInstance(app).getLockedPackages());
        // An empty filter rebuilds the whole list, which re-sorts it after the unlock: Charlie
        // (still locked), then Alpha, then Bravo. Bravo is no longer the first of its section, so
        // its header is hidden.
        again.filterApps("");
        assertEquals("Charlie", label(list2, 0));
        assertEquals("Bravo", label(list2, 2));
        View bravo = list2.getAdapter().getView(2, null, list2);
        assertEquals(View.GONE, bravo.findViewById(R.id.just_title).getVisibility());
    }

    @Test
    public void reloadLeavesTheShownListAloneUntilItIsHandedOver() throws Exception {
        ArrayList<Runnable> background = new ArrayList<>();
        // Background work is queued into the list instead of being run; remove(0).run() then
        // performs that load on the test thread.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ApplicationListActivity activity = Robolectric.buildActivity(ApplicationListActivity.class).setup().get();
        background.remove(0).run();
        ListView list = openList(activity);
        assertEquals(3, list.getAdapter().getCount());

        // Delta is installed after the first load, so a reload should show four rows.
        installLauncherApp("com.example.delta", "Delta");
        activity.onActivityResult(9978, Activity.RESULT_CANCELED, null); // back from usage access settings
        background.remove(0).run();
        // The reload has finished, but the list still shows three rows; the new list only reaches
        // the screen when the main looper delivers it.
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void lockAllAndUnlockAll() throws Exception {
        ApplicationListActivity activity = Robolectric.buildActivity(ApplicationListActivity.class).setup().get();
        openList(activity);
        // Lock all covers all three installed apps; unlock all brings the count back to zero.
        shadowOf(activity).clickMenuItem(R.id.action_lock_all);
        assertEquals(3, AppLockStore.getInstance(app).getLockedCount());
        shadowOf(activity).clickMenuItem(R.id.action_unlock_all);
        assertEquals(0, AppLockStore.getInstance(app).getLockedCount());
    }
}
