/*
 * Shows the force-close disguise screen, with its hints always visible, and toggles it as the
 * chosen secret door on a long press of the container. Selecting it stores 3 in secret_door_value
 * and turns secret_door_onoff on. Pressing again while the value is 3 stores 0 and turns the flag
 * off.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import inno.calculator.vault.R;

public class SecretDoorForceCloseFragment extends Fragment {
	
	private SecretDoorFullViewActivity activity;
	private LinearLayout forceCloseContainer;
	private LinearLayout bottomHints;
	public SecretDoorForceCloseFragment() {}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootview=inflater.inflate(R.layout.settings_secret_door_force_close_fragment, container,false);
		forceCloseContainer=(LinearLayout)rootview.findViewById(R.id.force_close_container);
		bottomHints=(LinearLayout)rootview.findViewById(R.id.bottom_hints);
		activity = (SecretDoorFullViewActivity) getActivity();
		bottomHints.setVisibility(View.VISIBLE);
		
		forceCloseContainer.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				int value=activity.preferences.getInt("secret_door_value", 0);
				// For example, value 1 from the empty-gallery screen becomes 3. Values outside 0
				// to 3 match neither branch and are rewritten unchanged.
				if(value==0 || value==1 || value==2)
				{
					Toast.makeText(activity, R.string.secret_door_activated, Toast.LENGTH_SHORT).show();
					activity.preferences.edit().putBoolean("secret_door_onoff",true).commit();
					value=3;
				}
				else if(value==3)
				{
					Toast.makeText(activity, R.string.secret_door_deactivated, Toast.LENGTH_SHORT).show();
					activity.preferences.edit().putBoolean("secret_door_onoff",false).commit();
					value=0;
				}
				activity.preferences.edit().putInt("secret_door_value",value).commit();
				// Returning false reports the long press as not consumed.
				return false;
			}
		});
		
		return rootview;
	}
	

}
