/*
 * Runs a full-screen timed slideshow over the image entries of a media list passed in through a
 * static field, loading each file from the vault folder with Glide. onStart begins the chain with
 * showNextImage, which shows the current entry, advances the index and reposts nextImageTask after
 * the delay until the list runs out, then finishes. Holding a finger on the image pauses the
 * timer. onPause stops the timer and, unless an interstitial was just shown, finishes with result
 * 1234.
 */
package kk.image.imagelocker;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.orhanobut.logger.Logger;

import inno.calculator.vault.R;

import java.io.File;
import java.util.ArrayList;

import data.model.MediaItem;
import kk.commonutils.AdUtils;
import kk.commonutils.DeviceInfo;
import kk.gallerylock.BaseActivity;
import kk.image.utils.MediaScanner;

public class ImageSlideshowActivity extends BaseActivity {
	private Handler handler = new Handler();
	private int currentIndex, imageCount, delay;
	private ImageView imageView;
	private ArrayList<MediaItem> imgList = new ArrayList<MediaItem>();
	private boolean interstitialShown = false;
	private boolean run = true;
	private boolean touchHeld = false;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// showNextImage increments currentIndex right after loading, so the image on screen sits
		// at currentIndex - 1.
		String storagePath = MediaScanner.findVaultRoot(imgList.get(currentIndex - 1).getFileId(), ImageSlideshowActivity.this);
		Glide.with(ImageSlideshowActivity.this).load(storagePath + "/.innocalvault/" + imgList.get(currentIndex - 1).getFileId()).into(imageView);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.image_slideshow_activity);

		imageView = (ImageView) findViewById(R.id.imageview1);

		// recreated in a new process, the handed-over list is gone; an empty one ends the show in onStart
		ArrayList<MediaItem> items = DeviceInfo.mediaItems != null ? DeviceInfo.mediaItems : new ArrayList<MediaItem>();
		// The shared field is reset once read, so this screen alone holds the handed-over list.
		DeviceInfo.mediaItems = null;

		// The position indexes the filtered image-only list, not the list it came from.
		currentIndex = getIntent().getIntExtra("position", 0);
		imgList.clear();
		for (MediaItem item : items) {
			if (item.getType().equals("image")) {
				imgList.add(item);
			}
		}
		imageCount = imgList.size();

		// slide duration in seconds, taken from the preferences
		delay = preferences.getInt("slideshow", 0) + 2;
		
		// The returned flag lets onResume skip locking once when the ad closes.
		interstitialShown = AdUtils.showInterstitialIfDue(this, preferences, false);

		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				switch (ev.getAction()) {

				case MotionEvent.ACTION_DOWN:
					Logger.i("MotionEvent.ACTION_DOWN");
					touchHeld = true;
					// Cancelling the pending task freezes the slide, and ACTION_UP then restarts a
					// full delay.
					handler.removeCallbacks(nextImageTask);
					break;
					
				case MotionEvent.ACTION_UP:
					Logger.i("MotionEvent.ACTION_UP");
					touchHeld = false;
					handler.postDelayed(nextImageTask, delay * 1000);
					break;
				}
				return true;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing run stops showNextImage from scheduling while the screen is hidden.
		run = false;
		handler.removeCallbacks(nextImageTask);
		// Leaving the screen ends it with result 1234 unless onResume cleared the flag.
		if (lockOnResume) {
			setResult(1234, new Intent());
			finish();
		}
		lockOnResume = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An interstitial's own pause and resume must not lock the screen.
		lockOnResume = !interstitialShown;
		interstitialShown = false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		lockOnResume = true;
		run = true;
		// Each restart moves straight to the next image.
		showNextImage();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	private void showNextImage() {
		if (currentIndex < imageCount) {
			String vaultRoot = MediaScanner.findVaultRoot(imgList.get(currentIndex).getFileId(), ImageSlideshowActivity.this);
			Glide.with(ImageSlideshowActivity.this)
				.load(vaultRoot + "/.innocalvault/" + imgList.get(currentIndex).getFileId())
				.signature(new StringSignature(String.valueOf(new File(vaultRoot + "/.innocalvault/" + imgList.get(currentIndex).getFileId()).lastModified())))
				.into(imageView);
			currentIndex++;
			// While a finger is down, ACTION_UP does the rescheduling instead.
			if (run && !touchHeld) {
				handler.postDelayed(nextImageTask, delay * 1000);
			}
		} else {
			Toast.makeText(this, R.string.slideshow_finished, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	/**
	 * One shared instance, so removeCallbacks can cancel exactly what was posted.
	 */
	Runnable nextImageTask = new Runnable() {
		@Override
		public void run() {
			showNextImage();
		}
	};
}
