package kk.commonutils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;

import app.settings.IntruderDataStore;

/**
 * Break-in selfies: a silent photo with the front camera, taken when a wrong password or pattern
 * is entered, saved in the intruder folder and recorded with the package of the app it guarded.
 */
public class PermissionHelper {

    private final Activity activity;
    private final String packageName;

    public PermissionHelper(Activity activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }

    /** Whether the device has a front camera to take break-in selfies with. */
    public boolean hasPermission(Activity activity) {
        return findFrontCamera() >= 0;
    }

    /**
     * Takes a front-camera photo without preview into the intruder folder. The shutter sound
     * plays only when the "shutter_sound" setting is on. Answers whether the photo was started.
     */
    public boolean takePicture() {
        int cameraId = findFrontCamera();
        if (cameraId < 0 || ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        final File folder = new File(Environment.getExternalStorageDirectory(), ".innocalvault/intruder");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return false;
        }
        final boolean shutterSound = activity.getSharedPreferences("kk", Context.MODE_PRIVATE)
                .getBoolean("shutter_sound", false);
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
            camera.enableShutterSound(shutterSound);
            // The camera needs a preview target to take a picture; nothing shows it.
            camera.setPreviewTexture(new SurfaceTexture(10));
            camera.startPreview();
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    File photo = new File(folder, System.currentTimeMillis() + ".jpg");
                    try {
                        FileOutputStream out = new FileOutputStream(photo);
                        out.write(data);
                        out.close();
                        IntruderDataStore.addIntruder(photo.toString(), packageName, activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        camera.release();
                    }
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (camera != null) {
                camera.release();
            }
            return false;
        }
    }

    private static int findFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return -1;
    }
}
