/*
 * Hosts one settings screen chosen by launch extras: without a "from" extra the serializable
 * "type" picks the PIN, general, break-alert or secret-door fragment, while with "from" it shows
 * the intruder selfie fragment directly. Purchases go through a lazily created PurchaseManager,
 * and activity results are offered to it before this class handles them. The inherited
 * lockOnResume flag is set true in onStart and read in onPause. When it is still set, the screen
 * finishes with result 1234 on that pause, unless the home button or the delayed purchase step
 * cleared it first.
 */
package app.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.orhanobut.logger.Logger;

import inno.calculator.vault.R;

import kk.commonutils.FontUtils;
import kk.commonutils.PurchaseManager;
import kk.gallerylock.BaseActivity;
import kk.gallerylock.MainActivity.SettingType;

public class IndividualSettingActivity extends BaseActivity{

	/**
	 * Kept from onCreate so onBackPressed checks the same "from" extra that chose the first
	 * fragment.
	 */
	private Intent launchIntent;
	/**
	 * TextView Which displays the Title
	 */
	private TextView titleView;

	/**
	 * Set whenever an intruder settings fragment is placed; camera permission outcomes are
	 * forwarded to it, and skipped while it is null.
	 */
	public IntruderSettingsFragment breakAlertFragment;
	/**
	 * Set in the "from" branch of onCreate; onBackPressed reads its isShowing and fullImageShown
	 * flags.
	 */
	public IntruderSelfieFragment settingsFragment;

	public boolean purchased;

	public PurchaseManager billingHelper;

	/**
	 * a function to initialize the Purchase manager and to start Purchase
	 */
	public void openPurchaseDialog() {
		if (!purchased) {
			// Created once and reused, so onActivityResult routes results back to the same helper
			// instance.
			if (null == billingHelper) {
				billingHelper = new PurchaseManager(
						IndividualSettingActivity.this);
			}
			billingHelper.purchase();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.message));
			alert.setMessage(getString(R.string.you_have_already_purchased));
			alert.setNeutralButton(getString(R.string.Ok), null);
			alert.create().show();
		}

	}

	/**
	 * this function handles the activity result received from the {@link #billingHelper}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (billingHelper == null
				|| !billingHelper.onActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			if (resultCode == 1234) {

				// A child result of 1234 is passed on to this activity's own caller before
				// closing, so the code travels further up the stack.
				Intent intent = new Intent();

				setResult(1234,
						intent);

				finish();

			}
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Logger.i("onActivityResult handled by IABUtil.");
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Back is intercepted only while the selfie fragment is showing; otherwise the default
		// handling runs.
		if((settingsFragment !=null) && (settingsFragment.isShowing)){

			if(settingsFragment.fullImageShown){
				settingsFragment.showList();
			}
			else{

				// Without a "from" extra, back swaps in a fresh intruder settings fragment instead
				// of leaving the activity.
				if(!launchIntent.hasExtra("from")){

					breakAlertFragment = new IntruderSettingsFragment();

					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.content_frame, breakAlertFragment);


					fragmentTransaction.commit();
				}
				else{

				super.onBackPressed();}
			}
		}else{

			super.onBackPressed();}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// Applied before setContentView so the inflated layout uses this theme.
		setTheme(R.style.individual_settings_theme);

		launchIntent = getIntent();

		setContentView(R.layout.settings_individual_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		 setSupportActionBar(toolbar);
		
		titleView = (TextView) findViewById(R.id.topbar_title);
		titleView.setTypeface(FontUtils.getTypeface());
		configureActionBar(getSupportActionBar());

		titleView.setText(getIntent().getStringExtra("title"));

		if(!launchIntent.hasExtra("from")){


			// The "type" extra must be present, since switching on a null enum throws a
			// NullPointerException.
			SettingType type = (SettingType) launchIntent.getSerializableExtra("type");

			switch (type) {
			

				case PIN: {

					PinSettingsFragment settingsFragment = new PinSettingsFragment();

					FragmentTransaction fragmentTransaction= getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.content_frame, settingsFragment);
					fragmentTransaction.commit();

					break ;

				}

				case GENERAL: {


					GeneralSettingsFragment settingsFragment = new GeneralSettingsFragment();

					FragmentTransaction fragmentTransaction= getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.content_frame, settingsFragment);
					fragmentTransaction.commit();

					// The purchase dialog is posted 750 ms after the commit. Clearing lockOnResume
					// first stops the pause that the purchase flow causes from finishing this
					// activity.
					if(getIntent().hasExtra("openIAP")){
						Handler handler = new Handler();
						Runnable runnable2 = new Runnable() {

							@Override
							public void run() {
								lockOnResume  = false; 
								openPurchaseDialog();
							}

						};
						handler.postDelayed(runnable2, 750);}

					break ;

				}

				case BREAK_ALERT:{

					breakAlertFragment = new IntruderSettingsFragment();

					FragmentTransaction fragmentTransaction= getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.content_frame, breakAlertFragment);
					fragmentTransaction.commit();

					break ;
				}

				case SECRET_DOOR:
				{
					SecretDoorSettingsFragment settingsFragment = new SecretDoorSettingsFragment();

					FragmentTransaction fragmentTransaction= getSupportFragmentManager().beginTransaction();
					fragmentTransaction.replace(R.id.content_frame, settingsFragment);
					fragmentTransaction.commit();

					break ;
				}

			}

		}//end of hasextra from...
		else{

			settingsFragment = new IntruderSelfieFragment();

			FragmentTransaction fragmentTransaction= getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.content_frame, settingsFragment);
			fragmentTransaction.commit();



		}

	}

	/**
	 * A ActionBar onclick listener
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		if(itemId == android.R.id.home){
			// Cleared so the pause that follows leaving does not set result 1234.
			lockOnResume=false;
			onBackPressed();
		}

		return true;
	}

	/**
	 * onPause activity's life cycle method
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		// The reset afterwards means one clearing of the flag excuses only a single pause.
		if(lockOnResume){   setResult(1234, new Intent());  finish();  }
		lockOnResume = true;
	}

	/**
	 * A call back method of the Android application
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 2909: {

			// Only the first grant entry decides; an empty array counts as denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Logger.i("Permission Granted");
				if(breakAlertFragment !=null)
				{breakAlertFragment.onCameraPermissionGranted();}

			} else {
				Logger.i("Permission Denied");
				if(breakAlertFragment !=null)
				{breakAlertFragment.onCameraPermissionDenied();}


			}
		}
		}
	}

	/**
	 * onStart activity's Live cycle method
	 */
	@Override
	protected void onStart() {
		super.onStart();
		lockOnResume = true;
	}


}
