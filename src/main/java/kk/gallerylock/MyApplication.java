/*
 * Sets up process-wide services at startup: a static instance for context access, fonts, ads, a
 * Picasso instance that resolves app-icon: URIs through AppIconHandler, and the logger.
 */
package kk.gallerylock;

import android.content.Context;
import android.os.StrictMode;

import androidx.multidex.MultiDexApplication;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;
import com.squareup.picasso.Picasso;

import app.icon.AppIconHandler;
import common.utils.AppRater;
import kk.commonutils.AdUtils;
import kk.commonutils.FontUtils;

public class MyApplication extends MultiDexApplication {
    /**
     * Set in onCreate, so getAppContext and getInstance are usable only after the application has
     * been created.
     */
    private static MyApplication instance;

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public static Picasso picasso;

    @Override
    public void onCreate() {
        super.onCreate();
        // The rater's launch count restarts at 0 on every process start.
        AppRater.setLaunchCount(0);
        instance = this;
        FontUtils.loadTypeface(this);
        AdUtils.initAds();
        picasso = new Picasso.Builder(getApplicationContext()).addRequestHandler(new AppIconHandler(this)).build();
        PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(false)
                .tag("GalleryLock")
                .build();
        // Both logger adapters answer false to isLoggable for every message, so neither the logcat
        // adapter nor the disk adapter writes anything.
        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;
            }
        });
        Logger.addLogAdapter(new DiskLogAdapter() {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;
            }
        });
        // A builder with no detections yields an empty VM policy, which replaces any earlier one.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .build());
    }
}
