/*
 * Shows the empty-gallery disguise screen and reacts to a long press on its emoji image. When
 * enabled is true, the bottom hints show and a long press toggles this screen as the chosen secret
 * door. That stores 1 in secret_door_value and true in secret_door_onoff, or resets them to 0 and
 * false. When enabled is false, a long press leaves the disguise for a login screen and finishes
 * the host activity.
 */
package app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.kk.android.lockpattern.LockPatternActivity;

import inno.calculator.vault.R;

import kk.commonutils.FileOperations;
import kk.gallerylock.LoginActivity;
import kk.gallerylock.LoginPatternActivity;

public class SecretDoorEmptyGalleryFragment extends Fragment {
	
	private SecretDoorFullViewActivity activity;
	private ImageView emojiImage;
	private LinearLayout bottomHints;
	/**
	 * Read once in onCreateView to show or hide the hints, and read again on every long press.
	 */
	private boolean enabled;
	public SecretDoorEmptyGalleryFragment() {}
	public void setEnabled(boolean enabled) {
		
		this.enabled = enabled;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootview=inflater.inflate(R.layout.settings_secret_door_empty_gallery_fragment, container,false);
		emojiImage=(ImageView)rootview.findViewById(R.id.emoji_image);
		bottomHints=(LinearLayout)rootview.findViewById(R.id.bottom_hints);
		activity = (SecretDoorFullViewActivity) getActivity();
		bottomHints.setVisibility(enabled? View.VISIBLE:View.GONE);
		
		emojiImage.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if(enabled)
				{
					int value=activity.preferences.getInt("secret_door_value", 0);
					// A value of 0, 2 or 3 moves the choice to this screen, so 3 becomes 1, while
					// 1 turns the door off. A value outside 0 to 3 matches neither branch and is
					// written back unchanged.
					if(value==0 || value==2 || value==3)
					{
						Toast.makeText(activity, R.string.secret_door_activated, Toast.LENGTH_SHORT).show();
						activity.preferences.edit().putBoolean("secret_door_onoff",true).commit();
						value=1;
					}
					else if(value==1)
					{
						Toast.makeText(activity, R.string.secret_door_deactivated, Toast.LENGTH_SHORT).show();
						activity.preferences.edit().putBoolean("secret_door_onoff",false).commit();
						value=0;
					}
					activity.preferences.edit().putInt("secret_door_value",value).commit();
				}
				else
				{
					activity.lockOnResume=false;
					// Pattern login is used only when the stored locktype equals the enable
					// string. A missing key falls back to the disable string and leads to the
					// plain login.
					if (activity.preferences
							.getString("locktype",getString(R.string.disable))
							.equals(getString(R.string.enable)))
					{
						char[] storedPattern = FileOperations
								.loadPattern(activity);
						Intent i = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null,activity,LoginPatternActivity.class);
						i.putExtra(LockPatternActivity.EXTRA_PATTERN, storedPattern);
						startActivityForResult(i, 2);
					}
					else
					{
						Intent i = new Intent(activity, LoginActivity.class);
						startActivity(i);
					}
					activity.finish();
				}
				return false;
			}
		});
		
		return rootview;
	}
	

}
