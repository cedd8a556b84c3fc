/*
 * Main drawer screen. onCreate lays out the navigation drawer, hides the app-lock item on Android
 * 8.0 and later, and shows a premium prompt in the drawer header unless the license status is
 * "Success". Each drawer item clears lockOnResume and starts its screen for a result with request
 * code 0. The general, PIN, break-in alert and secret door items all go to
 * IndividualSettingActivity, with a title and a SettingType extra telling it which group to show.
 * Back presses and item picks close the drawer first.
 */
package kk.gallerylock;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import inno.calculator.vault.R;

import app.applock.lock_ui.ApplicationListActivity;
import kk.commonutils.DeviceInfo;
import app.settings.IndividualSettingActivity;
import app.settings.ThemeSettingsActivity;

public class MainActivity extends StoragePermissionActivity {
	/**
	 * Passed to the drawer toggle in onCreate; this class never assigns it.
	 */
	protected Toolbar toolbar;
	protected DrawerLayout drawerLayout;
	private NavigationView navigationView;
	private LinearLayout headerLayout;
	private TextView premiumText;

	/**
	 * Opens the drawer, animated, when it is closed and closes it when it is open, so repeated
	 * calls alternate.
	 */
	protected void toggleDrawer() {
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			drawerLayout.openDrawer(GravityCompat.START, true);
		}
	}
	@Override
	public void onBackPressed() {
		if(drawerLayout.isDrawerOpen(GravityCompat.START)){
			drawerLayout.closeDrawer(GravityCompat.START);
		}else{
			super.onBackPressed();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The system-bar-backgrounds flag must be added for setStatusBarColor to take effect, and
		// both calls exist only from 5.0 onward.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(android.R.color.transparent));
		}
		setContentView(R.layout.activity_main_silde);
		navigationView  = (NavigationView)findViewById(R.id.nav_view);
		// The header views live in the navigation view's first header, not in the activity layout,
		// so they are looked up through getHeaderView(0).
		View headerView =  navigationView.getHeaderView(0);
		headerLayout = (LinearLayout)headerView.findViewById(R.id.nav_header_linearlayout);
		premiumText = (TextView)headerLayout.findViewById(R.id.textView_go_premium);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// The toggle ties the toolbar's home icon to the drawer; syncState after registering it
		// matches the icon to the drawer's current open state.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, 			//Context
				drawerLayout,		//DrawerLayout
				toolbar,				//Toolbar object
				0,           // open drawerContentDescRes
				0) {			// close drawerContentDescRes
			@Override
			public void onDrawerOpened(View view) {
				super.onDrawerOpened(view);
			}
		};
		drawerLayout.addDrawerListener(toggle);
		toggle.syncState();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			MenuItem appLockItem = navigationView.getMenu().findItem(R.id.nav_applock);
			appLockItem.setVisible(false);
		}

		// Any status other than exactly "Success" keeps the premium text visible and makes the
		// header open the general settings with openIAP set to true.
		if (!DeviceInfo.getLicenseStatus(MainActivity.this).equals("Success")) {
			premiumText.setVisibility(View.VISIBLE);

			headerLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent;
					// Cleared before the launch, the same step every drawer item takes.
					lockOnResume = false;
					intent = new Intent(MainActivity.this, IndividualSettingActivity.class);
					intent.putExtra("title", getString(R.string.general));
					intent.putExtra("type", SettingType.GENERAL);
					intent.putExtra("openIAP",true);
					startActivityForResult(intent, 0);
				}
			});
		}
		else
			premiumText.setVisibility(View.GONE);

		navigationView.setNavigationItemSelectedListener(
				new NavigationView.OnNavigationItemSelectedListener() {
					// This method will trigger on item Click of navigation menu
					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem) {
						//Check to see which item was being clicked and perform appropriate action
						Intent intent;
						// Ids not listed here match no case, but the drawer still closes below.
						switch (menuItem.getItemId()) {
							case R.id.nav_lock: {
								lockOnResume = false;
								intent = new Intent(MainActivity.this, IndividualSettingActivity.class);
								intent.putExtra("title", getString(R.string.pin));
								intent.putExtra("type", SettingType.PIN);
								startActivityForResult(intent, 0);
							}
							break;
							case R.id.nav_break_alert: {
								lockOnResume = false;
								intent = new Intent(MainActivity.this, IndividualSettingActivity.class);
								intent.putExtra("title", getString(R.string.break_in_alert));
								intent.putExtra("type", SettingType.BREAK_ALERT);
								startActivityForResult(intent, 0);
							}
							break;
							case R.id.nav_secret_door: {
								lockOnResume = false;
								intent = new Intent(MainActivity.this, IndividualSettingActivity.class);
								intent.putExtra("title", getString(R.string.secret_door));
								intent.putExtra("type", SettingType.SECRET_DOOR);
								startActivityForResult(intent, 0);
							}
							break;
							case R.id.nav_applock:
								lockOnResume = false;
								intent = new Intent(MainActivity.this, ApplicationListActivity.class);
								startActivityForResult(intent, 0);
								break;
							case R.id.nav_theme:
								lockOnResume = false;
								intent = new Intent(MainActivity.this, ThemeSettingsActivity.class);
								startActivityForResult(intent, 0);
								break;
							case R.id.nav_recovery:
								lockOnResume = false;
								intent = new Intent(MainActivity.this, RecoverOldFilesActivity.class);
								startActivityForResult(intent, 0);
								break;
							case R.id.nav_info:
								lockOnResume = false;
								intent = new Intent(MainActivity.this, InfoActivity.class);
								startActivityForResult(intent, 0);
								break;
							case R.id.nav_general: {
								lockOnResume = false;
								intent = new Intent(MainActivity.this, IndividualSettingActivity.class);
								intent.putExtra("title", getString(R.string.general));
								intent.putExtra("type", SettingType.GENERAL);
								startActivityForResult(intent, 0);
							}
							break;
							case R.id.nav_help:
								lockOnResume = false;
								intent = new Intent(MainActivity.this, HelpActivity.class);
								startActivityForResult(intent, 0);
								break;
							case R.id.nav_trash:
								lockOnResume = false;
								intent = new Intent(MainActivity.this, TrashActivity.class);
								startActivityForResult(intent, 0);
								break;
							case R.id.nav_privacy_policy:
								// If no app can handle the view intent, startActivity throws and a
								// toast reports that no browser was found.
								try {
									lockOnResume = false;
									Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vault-app.example/privacypolicy.html"));
									startActivity(browserIntent);
								} catch (Exception ignored) {
									Toast.makeText(MainActivity.this, R.string.no_browser_found, Toast.LENGTH_LONG).show();
								}
								break;
						}
						drawerLayout.closeDrawer(Gravity.START);
						// Returning false keeps the tapped item from being shown as the drawer's
						// selected item.
						return false;
					}
				});

    }

	/**
	 * Sent as the "type" extra to IndividualSettingActivity; this screen sends only GENERAL, PIN,
	 * BREAK_ALERT and SECRET_DOOR.
	 */
	public static enum SettingType {
		GENERAL,
		RECOVER_FILES,
		PIN,
		BREAK_ALERT,
		SECRET_DOOR,
		INFO,
		THEME,
		HELP,
		PRIVACY_POLICY
	}
}
