/*
 * Callback that receives the package name found in the foreground.
 */
package kk.applock.services;

public interface ForegroundListener {
    public void onForegroundApp(String foregroundPackage);
}
