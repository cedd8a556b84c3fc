/*
 * Shows the force-close layout with its hints hidden. The close and report buttons only finish the
 * activity, while a long press on the body leads into login. The "locktype" preference picks the
 * route: when it equals the enable string, the stored pattern is loaded and LoginPatternActivity
 * is started with the compare-pattern action for request code 2. Otherwise LoginActivity starts.
 * In both cases this activity finishes right after starting the next one.
 */
package app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.kk.android.lockpattern.LockPatternActivity;

import inno.calculator.vault.R;

import kk.commonutils.FileOperations;
import kk.gallerylock.BaseActivity;
import kk.gallerylock.LoginActivity;
import kk.gallerylock.LoginPatternActivity;

public class SecretDoorForceCloseActivity extends BaseActivity
{

	/**
	 * LinearLayout instance
     * Which contains the force close screen; a long press on it opens the login
	 */
	private LinearLayout forceCloseContainer;

    /**
     * LinearLayout instance
     * Which contains the bottom hints
     */
	private LinearLayout bottomHints;

    /**
     * RelativeLayout instance
     * Which contains the close button
     */
	private RelativeLayout closeButton;

    /**
     * RelativeLayout instance
     * Which contains the report button
     */
	private RelativeLayout reportButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_secret_door_force_close_fragment);

		forceCloseContainer = (LinearLayout) findViewById(R.id.force_close_container);
		bottomHints = (LinearLayout) findViewById(R.id.bottom_hints);
		closeButton = (RelativeLayout) findViewById(R.id.close_button);
		reportButton = (RelativeLayout) findViewById(R.id.report_button);
		// Hidden so only the force-close content shows.
		bottomHints.setVisibility(View.GONE);

		forceCloseContainer.setOnLongClickListener(new View.OnLongClickListener()
		{

			@Override
			public boolean onLongClick(View v) { 
					
					// A missing preference defaults to the disable string, which routes to
					// LoginActivity.
					String recordedPatternString = preferences.getString("locktype", getString(R.string.disable));
					if (recordedPatternString.equals(getString(R.string.enable))) {
						
						// The saved pattern travels as a char array extra for LoginPatternActivity
						// to compare against.
						char[] savedPattern = FileOperations.loadPattern(SecretDoorForceCloseActivity.this);
						Intent intent = new Intent(
								LockPatternActivity.ACTION_COMPARE_PATTERN,
								null, SecretDoorForceCloseActivity.this,
								LoginPatternActivity.class);
						intent.putExtra(LockPatternActivity.EXTRA_PATTERN,
								savedPattern);
						startActivityForResult(intent, 2);

					} else {
						Intent intent = new Intent(SecretDoorForceCloseActivity.this, LoginActivity.class);
						startActivity(intent);
					}
					finish();
				return false;
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{ finish(); }
		});

		// Behaves exactly like the close button.
		reportButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{ finish(); }
		});
	}
}
