/*
 * Runs a started background service that polls which app is in the foreground and reports each
 * package name other than this app's to a ForegroundMonitor. onStartCommand calls startMonitoring,
 * which starts the poll thread and screen receiver if either is missing, then sets an alarm that
 * starts the service again 5 s later. Each restart repeats this check, so a dead poll thread is
 * rebuilt within about 5 s. The static fields serviceThread, pollInterval and screenOff are shared
 * by the poll thread, the screen receiver and the service callbacks.
 */
package kk.applock.services;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.orhanobut.logger.Logger;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import kk.commonutils.DeviceUtils;

public class DetectorService extends Service {

    /**
     * Poll thread shared across service instances; null means no thread is running. startPolling
     * checks it, and both onDestroy and the thread's own exception handler set it back to null.
     */
    private static Thread serviceThread;
    /**
     * Sleep time in milliseconds between polls: 100 while the screen is on, 1000 after
     * ScreenReceiver sees the screen turn off.
     */
    public static int pollInterval = 100;

    private ForegroundMonitor monitor;
    private BroadcastReceiver screenReceiver;
    private ActivityManager activityManager;
    private PackageManager packageManager;
    /**
     * While true the poll thread still wakes each interval but skips the foreground lookup.
     */
    public static boolean screenOff=false;

    /**
     * Cached so cancelAlarm and scheduleAlarm use the same PendingIntent, which lets the cancel
     * match the alarm set earlier.
     */
    private static PendingIntent pendingIntent;

    private static PendingIntent getServiceIntent(Context context) {
        if (pendingIntent == null) {
            // Request code 123 together with an Intent for this service identifies the alarm's
            // PendingIntent. On API 23 and later it is created immutable.
            pendingIntent = PendingIntent.getService(context, 123, new Intent(context, DetectorService.class),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        }
        return pendingIntent;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs through startService.
        return null;
    }

    @Override
    public void onCreate() {
        Logger.i("Detector Service onCreate()");
        // Only the lookup paths for API levels below 22 use this.
        activityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);

    }

    @Override
    public void onDestroy() {

        if (serviceThread != null) {
            serviceThread.interrupt();
            serviceThread = null;
        }
        if (screenReceiver != null) {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        if (monitor != null) {
            monitor.stop();
            monitor = null;
        }

        // Below API 26, destroying the service starts it again at once, so stopping it there only
        // restarts monitoring.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            startService(new Intent(this, DetectorService.class));

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        startMonitoring();
        // START_STICKY asks the system to recreate the service after it kills the process, which
        // calls onStartCommand and restarts monitoring.
        return Service.START_STICKY;

    }

    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }



    /**
     * Returns the foreground package name, an empty string when the newest usage event does not
     * confirm the most recently used app, or the literal "NULL" when usage stats return nothing.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private String getForegroundPackage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            UsageStatsManager usm = (UsageStatsManager) this.getSystemService(
                    Context.USAGE_STATS_SERVICE);
            long time = System.currentTimeMillis();
            // Looks back 1,000 × 1,000 ms = 1,000,000 ms, about 16.7 minutes, for apps with usage
            // recorded.
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    time - 1000 * 1000, time);
            if (appList != null && appList.size() > 0) {
                // Keyed by last-used time, so lastKey gives the most recent app. When two apps
                // share a timestamp, the later one in the list overwrites the earlier.
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : appList) {
                    mySortedMap.put(usageStats.getLastTimeUsed(),
                            usageStats);
                }
                if (!mySortedMap.isEmpty()) {
                    String packageName = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
                    // The event window is shorter, 1000 × 100 ms = 100 s. Only the last event in
                    // it is kept.
                    UsageEvents usageEvents = usm.queryEvents(time - 1000 * 100, time);
                    UsageEvents.Event event = new UsageEvents.Event();
                    // Advance to the latest recorded event
                    while (usageEvents.hasNextEvent()) {
                        usageEvents.getNextEvent(event);
                    }

                    // With no events in the window, event stays unfilled, the equals check fails
                    // and the method returns "".
                    String lastRealForegroundApp = event.getPackageName();
                    // Event type 1: the app moved to the foreground
                    if (packageName.equals(lastRealForegroundApp) && event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                        return packageName;
                    else return "";
                }
            }
            return "NULL";
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            // Reached only on API 21, since 22 and later take the usage-stats path above.
            return activityManager.getRunningAppProcesses().get(0).processName;
        } else {
            return activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
        }
    }

    /**
     * Loops until interrupted or until any exception. It calls the listener on this thread, not
     * the main thread.
     */
    private class PollThread extends Thread {

        ForegroundListener listener;

        public PollThread(ForegroundListener foregroundListener) {
            listener = foregroundListener;
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // Checked at the top so that an interrupt arriving between polls ends the loop
                    // before the next sleep.
                    if (isInterrupted()) break;
                    Thread.sleep(pollInterval);
                    if (!screenOff) {
                        // A "NULL" result passes the empty check, but getPackageInfo then throws
                        // NameNotFoundException, packageInfo stays null, and nothing is reported.
                        String foregroundApp = getForegroundPackage();
                        if (!TextUtils.isEmpty(foregroundApp)) {
                            PackageInfo packageInfo = null;
                            if (packageManager == null)
                                packageManager = getBaseContext().getPackageManager();
                            try {
                                packageInfo = packageManager.getPackageInfo(foregroundApp, 0);
                            } catch (PackageManager.NameNotFoundException e) {
                                packageInfo = null;
                            }
                            // This app's own package is never passed on.
                            if (listener != null && packageInfo != null && packageInfo.packageName != null
                                    && !packageInfo.packageName.equals(getPackageName())) {
                                listener.onForegroundApp(packageInfo.packageName);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends the loop, including the InterruptedException that sleep
                    // throws when onDestroy interrupts the thread. Clearing serviceThread lets the
                    // next startPolling, at the latest on the next 5 s alarm, start a fresh
                    // thread.
                    Thread.currentThread().interrupt();
                    serviceThread = null;
                    break;
                }
            }
        }
    }

    /**
     * Registered only in startPolling and unregistered in onDestroy or before a replacement is
     * registered.
     */
    private final class ScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Logger.i("Screen ON");
                Intent i = new Intent(context, DetectorService.class);
                // Restarting the service runs onStartCommand, which rebuilds the poll thread if it
                // died while the screen was off.
                startService(i);
                pollInterval = 100;
                screenOff = false;
            }
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Logger.i("Screen OFF");
                // Polls ten times less often with the screen off to cut wake-ups.
                pollInterval = 1000;
                screenOff = true;

            }
        }
    }


    /**
     * Runs on every start of the service. Polling is started first, then any pending alarm is
     * cancelled and a new one is set.
     */
    private void startMonitoring() {

        startPolling();
        cancelAlarm();
        scheduleAlarm();

    }

    /**
     * ELAPSED_REALTIME does not wake a sleeping device, so while the device sleeps the 5000 ms
     * restart may be delayed. setExact is used from API 19 on.
     */
    private void scheduleAlarm() {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getServiceIntent(this);

        if (DeviceUtils.isSdkAtLeast(Build.VERSION_CODES.KITKAT))
            alarmMgr.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, alarmIntent);
        else
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, alarmIntent);
    }

    /**
     * Cancels any pending alarm for the cached PendingIntent so only one restart is queued.
     */
    private void cancelAlarm() {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(getServiceIntent(this));
    }

    private void startPolling() {
        // Rebuilds everything when either piece is missing. Repeated starts while both exist
        // change nothing.
        if (serviceThread == null || monitor == null) {
            pollInterval = 100;

            // Unregisters the earlier receiver so screen broadcasts are not handled twice.
            if (screenReceiver != null)
                unregisterReceiver(screenReceiver);

            screenReceiver = new ScreenReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenReceiver, filter);

            if (monitor != null) {
                monitor.stop();
            }

            screenOff = false;
            // The new monitor is the listener the poll thread reports to. The old one was stopped
            // just above.
            monitor = new ForegroundMonitor(this);
            serviceThread = new PollThread(monitor);
            serviceThread.start();
        }
    }

}
