/*
 * Reads the app-op for usage stats for this app's uid. MODE_DEFAULT means the op leaves the
 * decision to the PACKAGE_USAGE_STATS permission, which is checked instead.
 */
package common.permission.usage;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Whether the user has given this app usage access (Settings > Usage access).
 */
public class UsageAccess {

    public static boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName());
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS)
                    == PackageManager.PERMISSION_GRANTED;
        }
        // Any mode other than allowed, such as ignored or errored, counts as no access.
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
