package kk.commonutils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

/**
 * The app's ad calls, on the stand-in ad network (see stubs/com/google/android/gms/ads), which
 * never has an ad: no banner fills, no interstitial is loaded or shown, no native ad view is
 * handed on. Every screen runs on without one.
 */
public class AdUtils {

    /** Called with the native ad view once one has loaded; never on the stand-in network. */
    public interface ViewReadyListener {
        void onViewReady(View nativeAdView);
    }

    /** Starts the ad network; the stand-in has nothing to start. */
    public static void initAds() {
    }

    /** Requests a banner for the AdView; none fills, so the AdView is hidden. */
    public static void loadBannerAd(AdView adView, Activity activity) {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    /** Requests a banner of the given width into the container; none fills, the container stays empty. */
    public static void loadBannerAd(Activity activity, ViewGroup container, int width) {
    }

    /** Requests an interstitial; the stand-in network has none to load. */
    public static void loadInterstitial(Activity activity) {
    }

    public static boolean isInterstitialLoaded() {
        return false;
    }

    /**
     * Shows the interstitial when one is loaded and due. Answers whether one was shown (the
     * caller then knows it left the screen for the ad); with no ad loaded, false.
     */
    public static boolean showInterstitialIfDue(Activity activity, SharedPreferences preferences, boolean force) {
        return false;
    }

    /** Native ad into the container, on the given background colour; the listener gets the view. */
    public static void showNativeAd(Activity activity, ViewGroup container, int width, int backgroundColor,
                                    ViewReadyListener listener) {
    }

    public static void showDefaultNativeAd(Activity activity, ViewGroup container, int width,
                                           ViewReadyListener listener) {
    }

    public static void loadLargeNativeAd(Activity activity, ViewGroup container, int width) {
    }
}
