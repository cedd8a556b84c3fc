/*
 * Serves Picasso requests whose URI scheme is "app-icon" by turning an application icon into a
 * bitmap. load strips the "app-icon:" text from the URI; a remainder ending in ".apk" is treated
 * as an archive file path, and anything else as an installed package name. Either way the icon
 * drawable goes through toBitmap and is copied, then returned as loaded from disk. The
 * PackageManager is captured once in the constructor and reused for every request.
 */
package app.icon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

public class AppIconHandler extends RequestHandler {
    private PackageManager packageManager;

    public AppIconHandler(Context context) {
        packageManager = context.getPackageManager();
    }

    /**
     * Returns the drawable's own bitmap when it is a BitmapDrawable that holds one; otherwise it
     * draws the drawable onto a new ARGB_8888 bitmap sized to its intrinsic dimensions, falling
     * back to 1x1 when either dimension is zero or negative, as with drawables that have no
     * intrinsic size.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        final Bitmap bitmap;
        if ((drawable.getIntrinsicWidth() > 0) && (drawable.getIntrinsicHeight() > 0)) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // Bounds must match the canvas, otherwise draw renders into whatever bounds the drawable
        // already had.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        return "app-icon".equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {

        // For "app-icon:/sdcard/x.apk" this yields "/sdcard/x.apk"; replace removes every
        // occurrence of the prefix text, not only the leading one.
        String packageName = request.uri.toString();
        packageName = packageName.replace("app-icon:", "");

        Drawable drawable = null;

        if (packageName.endsWith(".apk")) {
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(packageName,    // filePath
                    0);
            if (packageInfo != null) {

                final String filePath = packageName;


                // Archive info read from a file that is not installed has no source paths;
                // pointing both at the file lets loadIcon read the icon resources from that
                // archive.
                packageInfo.applicationInfo.sourceDir = filePath;
                packageInfo.applicationInfo.publicSourceDir = filePath;

                if (packageInfo.applicationInfo.loadIcon(packageManager) != null) {
                    drawable = packageInfo.applicationInfo.loadIcon(packageManager);
                }
            }

            // If the archive cannot be parsed or has no icon, the result carries a null bitmap
            // instead of an error.
            Bitmap bitmap = null;
            if (drawable != null) {
                Bitmap tmpBitmap = toBitmap(drawable);
                // Bitmap.copy returns a new bitmap, so the result does not share pixels with the
                // bitmap backing the drawable.
                bitmap = tmpBitmap.copy(tmpBitmap.getConfig(), tmpBitmap.isMutable());
            }
            return new Result(bitmap, Picasso.LoadedFrom.DISK);
        } else {
            try {
                drawable = packageManager.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown package name reaches Picasso as an IOException, so the request fails
                // rather than returning a null bitmap.
                throw new IOException(e);
            }
            Bitmap bitmap = null;
            if (drawable != null) {
                Bitmap tmpBitmap = toBitmap(drawable);
                bitmap = tmpBitmap.copy(tmpBitmap.getConfig(), tmpBitmap.isMutable());
            }
            return new Result(bitmap, Picasso.LoadedFrom.DISK);
        }
    }
}
