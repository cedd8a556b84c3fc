/*
 * Static helpers that test the running Android API level and whether the default display is wider
 * than it is tall.
 */
package kk.commonutils;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import kk.gallerylock.MyApplication;

public final class DeviceUtils {

	public static boolean isLollipopOrLater() {
		return isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP);
	}
	
	public static boolean isSdkAtLeast(final int sdkInt) {
		return Build.VERSION.SDK_INT >= sdkInt;
	}
	
	/**
	 * True for API 19 exactly; later versions return false, unlike isSdkAtLeast.
	 */
	public static boolean isKitKat() {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
	}
	
	/**
	 * Reads the default display through the application instance's window manager, so no Activity
	 * is needed. A square display, with width equal to height, returns false.
	 */
	public static boolean isLandscape() {
		final Display defaultDisplay = ((WindowManager) MyApplication.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		final int width;
		final int height;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	        final Point displaySize = new Point();
	        defaultDisplay.getSize(displaySize);
	        width = displaySize.x;
	        height = displaySize.y;
		} else {
			width = defaultDisplay.getWidth();
			height = defaultDisplay.getHeight();
		}
		return width > height;
	}
}
