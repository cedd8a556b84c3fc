/*
 * Shows one secret-door screen in full view, picking its fragment from the serializable "type"
 * extra. The "fromSettings" flag decides whether the toolbar stays visible. It is also passed
 * through setEnabled to the empty-gallery and loading fragments, but not to the force-close
 * fragment. On any pause not preceded by the home button, the screen finishes with result 1234.
 */
package app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.orhanobut.logger.Logger;

import inno.calculator.vault.R;

import kk.gallerylock.BaseActivity;

public class SecretDoorFullViewActivity extends BaseActivity {

	/**
	 * Values the "type" launch extra must carry; each maps to one fragment in onCreate.
	 */
	public enum FullViewScreen {
		EMPTY_GALLERY_SCREEN,
		LOADING_SCREEN,
		FORCE_CLOSE_ALERT,
	}

	private Intent launchIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		launchIntent = getIntent();

		// A missing "type" makes both the switch below and the final log line throw a
		// NullPointerException.
		FullViewScreen type = (FullViewScreen) launchIntent
				.getSerializableExtra("type");
		// Defaults to false, so a caller that omits it gets a hidden toolbar and fragments set to
		// disabled.
		boolean fromSettings = launchIntent.getBooleanExtra("fromSettings", false);

		setContentView(R.layout.settings_secret_door_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(toolbar);

		configureActionBar(getSupportActionBar());

		setTitle(getIntent().getStringExtra("title"));
		/**
		 * <code>true</code> means it is opened from the settings; otherwise the toolbar is hidden.
		 */
		if (!fromSettings) {
			toolbar.setVisibility(View.GONE);
		}

		switch (type) {

		case EMPTY_GALLERY_SCREEN: {
			SecretDoorEmptyGalleryFragment fragment = new SecretDoorEmptyGalleryFragment();
			// Receives the same flag, so it is enabled only when opened from settings.
			fragment.setEnabled(fromSettings);

			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.content_frame, fragment);
			fragmentTransaction.commit();
			break;
		}

		case LOADING_SCREEN: {
			SecretDoorLoadingScreenFragment fragment = new SecretDoorLoadingScreenFragment();
			fragment.setEnabled(fromSettings);

			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.content_frame, fragment);
			fragmentTransaction.commit();
			break;
		}

		case FORCE_CLOSE_ALERT: {

			SecretDoorForceCloseFragment fragment = new SecretDoorForceCloseFragment();

			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.content_frame, fragment);
			fragmentTransaction.commit();
			break;
		}

		}
		Logger.i("secret door  - successfully opened :: " + type.name());
	}

	/**
	 * A ActionBar onclick listener
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {

			// Cleared so the pause caused by going back does not post result 1234.
			lockOnResume = false;
			onBackPressed();
		}

		return true;
	}

	/**
	 * A onPause activity's life cycle method
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Any pause with the flag still set ends the screen with result 1234; the reset re-arms it
		// for the next pause.
		if (lockOnResume) {
			setResult(1234,
					new Intent());
			finish();
		}
		lockOnResume = true;
	}

	/**
	 * A onStart activity's life cycle method
	 */
	@Override
	protected void onStart() {
		super.onStart();
		lockOnResume = true;
	}

}
