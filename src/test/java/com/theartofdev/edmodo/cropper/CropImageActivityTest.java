/*
 * Drives the crop screen under Robolectric. The first test writes a two-colour PNG to a temp file
 * and has a host activity start the crop activity through the CropImage builder, with the same Uri
 * as input and output. Drag gestures then reshape and move the crop rectangle, and the crop button
 * writes the result back over that file. The second test starts the crop with no picture and
 * checks that it asks for one through a chooser and ends cancelled when nothing comes back.
 * Callers turn picture coordinates into view coordinates with viewX and viewY before calling drag.
 */
package com.theartofdev.edmodo.cropper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

    /**
     * Sends one complete gesture that shares one down time: down at the start, a move to the
     * midpoint, a move to the end, then up. Coordinates are in view pixels, not picture pixels.
     */
    private static void drag(CropImageActivity.CropAreaView view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void cropsTheChosenAreaInPlace() throws Exception {
        // 200 x 100 picture: left half red, right half blue
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Each column x below 100 is red and the rest blue, so the colour at any result pixel
        // shows which half of the picture it came from.
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 100; y++) {
                picture.setPixel(x, y, x < 100 ? Color.RED : Color.BLUE);
            }
        }
        File file = File.createTempFile("picture", "");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(file);

        // started as ImageViewerActivity starts it: same Uri in and out
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Passing the input Uri to setOutputUri makes the crop overwrite the picture, which is why
        // the result is decoded from the same file afterwards.
        CropImage.activity(uri).setOutputUri(uri).start(host);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, started.requestCode);

        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup().get();
        CropImageActivity.CropAreaView view = crop.cropView;
        // top-left corner past the picture's corner, bottom-right corner to (100, 50): area 0,0-100,50
        drag(view, view.viewX(20), view.viewY(10), view.viewX(0) - 40, view.viewY(0) - 40);
        // Grabs near the picture's bottom-right corner at (180, 90) and drops it on (100, 50),
        // leaving a 100 by 50 area.
        drag(view, view.viewX(180), view.viewY(90), view.viewX(100), view.viewY(50));
        // move the area by (50, 25): 50,25-150,75
        drag(view, view.viewX(50), view.viewY(25), view.viewX(100), view.viewY(50));
        crop.cropButton.performClick();

        // The area now spans picture x 50 to 150, so result columns 0 to 49 come from x 50 to 99
        // (red) and columns 50 to 99 from x 100 to 149 (blue). Pixels (49, 40) and (50, 10) sit on
        // either side of that seam.
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Bitmap result = BitmapFactory.decodeFile(file.getPath());
        assertEquals(100, result.getWidth());
        assertEquals(50, result.getHeight());
        assertEquals(Color.RED, result.getPixel(10, 10));
        assertEquals(Color.RED, result.getPixel(49, 40));
        assertEquals(Color.BLUE, result.getPixel(50, 10));
        assertEquals(Color.BLUE, result.getPixel(90, 40));
    }

    @Test
    public void withoutAPictureTheUserPicksOne() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // activity() is given no source Uri, and the output goes to a file in the host's cache
        // folder.
        CropImage.activity().setOutputUri(Uri.fromFile(new File(host.getCacheDir(), "out"))).start(host);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(crop).getNextStartedActivityForResult();
        // The started intent is a chooser that carries the real picker intent under EXTRA_INTENT,
        // so the action is read from that inner intent.
        Intent picker = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // nothing picked: the crop ends cancelled
        shadowOf(crop).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
    }
}
