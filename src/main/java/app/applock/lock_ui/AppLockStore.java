package app.applock.lock_ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The one store of the locked apps: the package names the app lock guards, kept in the shared
 * preferences file "applock". ApplicationListActivity writes it, ForegroundMonitor and SplashScreen read it.
 */
public class AppLockStore {

    private static final String KEY_LOCKED = "locked_packages";
    private static AppLockStore instance;

    private final Context appContext;
    private final SharedPreferences preferences;

    private AppLockStore(Context context) {
        appContext = context.getApplicationContext();
        preferences = appContext.getSharedPreferences("applock", Context.MODE_PRIVATE);
    }

    public static synchronized AppLockStore getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new AppLockStore(context);
        }
        return instance;
    }

    public String[] getLockedPackages() {
        String joined = preferences.getString(KEY_LOCKED, "");
        return TextUtils.isEmpty(joined) ? new String[0] : joined.split(",");
    }

    public void saveLockedPackages(String[] packages) {
        preferences.edit().putString(KEY_LOCKED, TextUtils.join(",", packages)).commit();
    }

    public int getLockedCount() {
        return getLockedPackages().length;
    }
}
