package kk.applock.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import com.kk.android.lockpattern.LockPatternActivity;

import app.applock.lock_ui.AppLockStore;
import inno.calculator.vault.R;
import kk.commonutils.FileOperations;
import kk.gallerylock.LoginActivity;
import kk.gallerylock.LoginPatternActivity;

/**
 * Told by DetectorService which app is in front. When a locked app comes to the front it starts
 * the lock screen for it (pattern or PIN, as set in the "locktype" preference) with extras
 * from="outside" and packagename. The lock screens broadcast ACTION_APPLICATION_PASSED on success;
 * that app is then let through until another app comes to the front.
 */
public class ForegroundMonitor implements ForegroundListener {

    public static final String ACTION_APPLICATION_PASSED = "ACTION_APPLICATION_PASSED";
    public static final String EXTRA_PACKAGE_NAME = "EXTRA_PACKAGE_NAME";

    private final Context context;
    private final BroadcastReceiver passedReceiver;
    private String lastPackage;
    private String passedPackage;

    public ForegroundMonitor(Context context) {
        this.context = context;
        passedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                passed(intent.getStringExtra(EXTRA_PACKAGE_NAME));
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_APPLICATION_PASSED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(passedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(passedReceiver, filter);
        }
    }

    private synchronized void passed(String packageName) {
        passedPackage = packageName;
    }

    @Override
    public void onForegroundApp(String foregroundPackage) {
        synchronized (this) {
            // called on every poll: react only when the app in front changes
            if (foregroundPackage.equals(lastPackage)) {
                return;
            }
            lastPackage = foregroundPackage;
            if (foregroundPackage.equals(passedPackage)) {
                return;
            }
            passedPackage = null;
        }
        for (String locked : AppLockStore.getInstance(context).getLockedPackages()) {
            if (locked.equals(foregroundPackage)) {
                showLockScreen(foregroundPackage);
                return;
            }
        }
    }

    private void showLockScreen(String packageName) {
        SharedPreferences preferences = context.getSharedPreferences("kk", Context.MODE_PRIVATE);
        Intent intent;
        if (preferences.getString("locktype", context.getString(R.string.disable)).equals(context.getString(R.string.enable))) {
            intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, context, LoginPatternActivity.class);
            intent.putExtra(LockPatternActivity.EXTRA_PATTERN, FileOperations.loadPattern(context));
        } else {
            intent = new Intent(context, LoginActivity.class);
        }
        intent.putExtra("from", "outside");
        intent.putExtra("packagename", packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void stop() {
        try {
            context.unregisterReceiver(passedReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }
}
