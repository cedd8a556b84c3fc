/*
 * Builds the secret-door settings screen on top of preferences held by the host activity. The
 * switch mirrors secret_door_onoff, and three rows each open SecretDoorFullViewActivity for one
 * disguise, where the long-press toggles write secret_door_value and secret_door_onoff. On every
 * resume the screen rereads both keys, marks the chosen disguise with a selected suffix, and
 * enables the switch only when a disguise is chosen. Two other rows open the store page and a help
 * dialog.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.orhanobut.logger.Logger;

import common.utils.AppRater;

import inno.calculator.vault.R;

public class SecretDoorSettingsFragment extends Fragment {
	public SecretDoorSettingsFragment() {}
	private SwitchCompat secretDoorSwitch;
	private LinearLayout getCalculatorLayout;
	private LinearLayout breakinHowItWorkedLayout;
	/**
	 * Cast from getActivity() in onCreateView; every handler here uses its preferences and
	 * lockOnResume fields.
	 */
	private IndividualSettingActivity activity;
	private LinearLayout loadingScreenLayout;
	private LinearLayout emptyGalleryLayout;
	private LinearLayout forceCloseLayout;
	private TextView loadingScreenText;
	private TextView emptyGalleryText;
	private TextView forceCloseText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootview=inflater.inflate(R.layout.settings_secret_door_fragment, container,false);
		secretDoorSwitch=(SwitchCompat)rootview.findViewById(R.id.secret_door_onoff);
		getCalculatorLayout=(LinearLayout)rootview.findViewById(R.id.get_calculator_click);
		breakinHowItWorkedLayout=(LinearLayout)rootview.findViewById(R.id.breakin_howitsworked_click);
		loadingScreenLayout=(LinearLayout)rootview.findViewById(R.id.loading_screen_click);
		emptyGalleryLayout=(LinearLayout)rootview.findViewById(R.id.empty_gallery_click);
		forceCloseLayout=(LinearLayout)rootview.findViewById(R.id.force_close_click);
	
		loadingScreenText=(TextView)rootview.findViewById(R.id.loading_screen_text);
		emptyGalleryText=(TextView)rootview.findViewById(R.id.empty_gallery_text);
		forceCloseText=(TextView)rootview.findViewById(R.id.force_close_text);
		
		activity=(IndividualSettingActivity)getActivity();
		
		// Set before the listener is attached, so this initial state is not written back.
		secretDoorSwitch.setChecked(activity.preferences.getBoolean("secret_door_onoff", false));
		
		secretDoorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				// Both branches write synchronously with commit, storing exactly the switch's new
				// state.
				if(isChecked)
				{
					activity.preferences.edit()
					.putBoolean("secret_door_onoff", true)
					.commit();
				}
				else
				{
					activity.preferences.edit()
					.putBoolean("secret_door_onoff", false)
					.commit();
				}
			}
		});
		
		getCalculatorLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cleared before leaving for the store page, as before each preview launch below.
				activity.lockOnResume=false;
				AppRater.openStorePage(activity, "inno.calculator.vault");
				
			}
		});
		breakinHowItWorkedLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder=new AlertDialog.Builder(activity);
				builder.setPositiveButton(R.string.got_it, null);
				AlertDialog alertDialog = builder.create();
				alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				LayoutInflater layoutInflater = activity.getLayoutInflater();
				View dialogView = layoutInflater.inflate(R.layout.how_its_worked_layout, null);
				LinearLayout bannerImage=(LinearLayout)dialogView.findViewById(R.id.banner_image);
				TextView hintsText=(TextView)dialogView.findViewById(R.id.hints_text);
				bannerImage.setBackgroundResource(R.drawable.banner_2);
					
					hintsText.setText(getString(R.string.secret_door_string1));
					
					
					
				alertDialog.setView(dialogView);
				alertDialog.show();
				
				//to set the dimensions of alert dialog
				Bitmap bitmap=BitmapFactory.decodeResource(activity.getResources(), R.drawable.banner_2);
				alertDialog.getWindow().setLayout(bitmap.getWidth(),ViewGroup.LayoutParams.WRAP_CONTENT);
				
			}
		});
		loadingScreenLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.lockOnResume=false;
				{
					// The extras give the preview its title, which disguise to show, and that it
					// is opened from settings. All three rows use request code 0.
					Intent i = new Intent(activity, SecretDoorFullViewActivity.class);
					i.putExtra("title", getString(R.string.loading_screen));
					i.putExtra("type", SecretDoorFullViewActivity.FullViewScreen.LOADING_SCREEN);
					i.putExtra("fromSettings", true);
					startActivityForResult(i, 0);
				}
				
				
			}
		});
		emptyGalleryLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.lockOnResume=false;
				{
					Intent i = new Intent(activity, SecretDoorFullViewActivity.class);
					i.putExtra("title", getString(R.string.empty_gallery_screen));
					i.putExtra("type", SecretDoorFullViewActivity.FullViewScreen.EMPTY_GALLERY_SCREEN);
					i.putExtra("fromSettings", true);
					startActivityForResult(i, 0);
					
				}
				
				
			}
		});
		
		// Same launch as the two rows above, for the force-close preview.
		forceCloseLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.lockOnResume=false;
				{
					Intent i = new Intent(activity, SecretDoorFullViewActivity.class);
					i.putExtra("title", getString(R.string.force_close_alert));
					i.putExtra("type", SecretDoorFullViewActivity.FullViewScreen.FORCE_CLOSE_ALERT);
					i.putExtra("fromSettings", true);
					startActivityForResult(i, 0);
					
				}
				
			}
		});
		

		
		return rootview;
	}
	
	
	

	@Override
	public void onResume() {
		Logger.i("onResume");
		super.onResume();
		// If the stored flag differs from the switch, setChecked fires the listener above, which
		// writes the same value back.
		secretDoorSwitch.setChecked(activity.preferences.getBoolean("secret_door_onoff", false));
		// For example, value 2 adds the selected suffix to the loading-screen label only. Value 0,
		// or any value outside 1 to 3, leaves all three labels plain.
		if(activity.preferences.getInt("secret_door_value",0)==1)
		{
			loadingScreenText.setText(getString(R.string.loading_screen));
			emptyGalleryText.setText(getString(R.string.empty_gallery_screen)+"(selected)");
			forceCloseText.setText(getString(R.string.force_close_alert));
		}
		else if(activity.preferences.getInt("secret_door_value",0)==2)
		{
			loadingScreenText.setText(getString(R.string.loading_screen)+"(selected)");
			emptyGalleryText.setText(getString(R.string.empty_gallery_screen));
			forceCloseText.setText(getString(R.string.force_close_alert));
		}
		else if(activity.preferences.getInt("secret_door_value",0)==3)
		{
			loadingScreenText.setText(getString(R.string.loading_screen));
			emptyGalleryText.setText(getString(R.string.empty_gallery_screen));
			forceCloseText.setText(getString(R.string.force_close_alert)+"(selected)");
		}
		else
		{
			loadingScreenText.setText(getString(R.string.loading_screen));
			emptyGalleryText.setText(getString(R.string.empty_gallery_screen));
			forceCloseText.setText(getString(R.string.force_close_alert));
		}

		// The switch can be flipped here only while a disguise is chosen; with value 0 or an
		// unknown value it stays disabled.
		if(activity.preferences.getInt("secret_door_value",0)==1 || activity.preferences.getInt("secret_door_value",0)==2 || activity.preferences.getInt("secret_door_value",0)==3)
		{
			
			secretDoorSwitch.setEnabled(true);
		}
		else
		{
			secretDoorSwitch.setEnabled(false);
		}
		
	}

	@Override
	public void onStart()
	{
		Logger.i("onStart");
		super.onStart();
	}

	


	
	

}
