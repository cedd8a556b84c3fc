/*
 * Holds one list row's state: display label, package name, system flag, locked flag and header
 * section. The list screen sorts and filters on label and locked, and reads section to decide
 * which header to draw above the row.
 */
package app.applock.lock_ui;

import android.graphics.drawable.Drawable;

public class AppInfo {

    /**
     * Empty defaults keep label comparisons and package lookups from meeting null before the
     * setters run.
     */
    private String label = "";
    private String packageName = "";
    private boolean systemApp;
    private boolean locked;
    private int section = 0;//List header shown above the app: 1 protected apps, 2 all apps, 0 none

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public void setIcon(Drawable icon) {

    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getLabel() {
        return label;
    }

    public void setAppName(String name) {
    }

    public void setSystemApp(boolean systemApp) {
        this.systemApp = systemApp;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isSystemApp() {
        return systemApp;
    }
}
