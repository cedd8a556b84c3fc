package common.app;

import android.app.Activity;

import common.utils.AppRater;

/**
 * Share, web, Twitter and store links (InfoActivity).
 */
public class AppUtils {

    public static void shareThisApp(Activity activity, String message) {
        AppRater.shareApp(activity, message);
    }

    public static void goToUrl(Activity activity, String url) {
        AppRater.openLink(activity, url);
    }

    public static void goToTwitter(Activity activity, String url) {
        AppRater.openLink(activity, url);
    }

    /** Opens this app's own store page. */
    public static void goWithPackageName(Activity activity) {
        AppRater.openStorePage(activity, activity.getPackageName());
    }

    /** Opens a store link (market:// or https://). */
    public static void openStoreLink(Activity activity, String link) {
        AppRater.openLink(activity, link);
    }
}
