/*
 * Shows the loading-screen disguise, an animated container, and handles a long press on it. With
 * enabled true, the hints show and a long press toggles this screen as the secret door, writing 2
 * or 0 to secret_door_value and true or false to secret_door_onoff. With enabled false, a long
 * press opens pattern login when the stored locktype matches the enable string, otherwise the
 * plain login. It then finishes the host activity.
 */
package app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.kk.android.lockpattern.LockPatternActivity;

import inno.calculator.vault.R;

import kk.commonutils.FileOperations;
import kk.gallerylock.LoginActivity;
import kk.gallerylock.LoginPatternActivity;

public class SecretDoorLoadingScreenFragment extends Fragment {
	
	private SecretDoorFullViewActivity activity;
	private RelativeLayout emojiContainer;
	private LinearLayout bottomHints;
	private ImageView loadingImage;
	private boolean enabled;
	public SecretDoorLoadingScreenFragment() {}
	
	
	public void setEnabled(boolean enabled) {
		
		this.enabled = enabled;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootview=inflater.inflate(R.layout.settings_secret_door_loading_screen_fragment, container,false);
		// In this layout the emoji_image id is cast to a RelativeLayout, not an ImageView, and
		// this whole container takes the long press.
		emojiContainer=(RelativeLayout)rootview.findViewById(R.id.emoji_image);
		bottomHints=(LinearLayout)rootview.findViewById(R.id.bottom_hints);
		loadingImage=(ImageView)rootview.findViewById(R.id.loading2_image);
		activity = (SecretDoorFullViewActivity) getActivity();
		bottomHints.setVisibility(enabled? View.VISIBLE:View.GONE);
		emojiContainer.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				if(enabled)
				{
					int value=activity.preferences.getInt("secret_door_value", 0);
					// Values 0, 1 or 3 move the choice here, so 1 becomes 2. Only 2 itself turns
					// the door off, and any other value is written back unchanged.
					if(value==0 || value==1 || value==3)
					{
						Toast.makeText(activity, R.string.secret_door_activated, Toast.LENGTH_SHORT).show();
						activity.preferences.edit().putBoolean("secret_door_onoff",true).commit();
						value=2;
					}
					else if(value==2)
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
					if (activity.preferences
							.getString("locktype",getString(R.string.disable))
							.equals(getString(R.string.enable)))
					{
						char[] storedPattern = FileOperations
								.loadPattern(activity);
						// The stored pattern goes along as an extra so the compare action can
						// check input against it. Request code 2 marks the result, and the host
						// activity finishes right after the launch.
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
		// Started once the listener is attached, on the same container the user long-presses.
		Animation rotate_anim=AnimationUtils.loadAnimation(activity, R.anim.rotate_anim);
		emojiContainer.startAnimation(rotate_anim);
		return rootview;
	}
	
	

}
