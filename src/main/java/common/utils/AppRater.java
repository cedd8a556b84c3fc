package common.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Rating, store and share links of the app.
 */
public class AppRater {

    private static int launchCount;

    public static void setLaunchCount(int count) {
        launchCount = count;
    }

    /** Opens this app's page in the store, to rate it. */
    public static void rateApp(Activity activity) {
        openStorePage(activity, activity.getPackageName());
    }

    /** Opens the store page of the given package: the store app, else the web page. */
    public static void openStorePage(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            openLink(activity, "https://play.google.com/store/apps/details?id=" + packageName);
        }
    }

    public static void openLink(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // nothing can show a web page
        }
    }

    /** Shares the message and this app's store link through the share sheet. */
    public static void shareApp(Activity activity, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message + "\nhttps://play.google.com/store/apps/details?id="
                + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
