/*
 * Controls the lock settings: pattern lock on or off, pattern visibility, face-down locking and
 * fingerprint unlock, plus entry points for changing the PIN and the pattern. Each switch is set
 * from the preferences held on IndividualSettingActivity before its listener is attached, and
 * later changes are written back to the same keys. Turning the pattern lock on with no saved
 * pattern, or tapping change pattern, starts pattern creation with request code 1;
 * onActivityResult then stores the result and re-syncs the switch.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.kk.android.lockpattern.CreatePatternActivity;

import inno.calculator.vault.R;

import kk.commonutils.FileOperations;
import kk.gallerylock.GalleryMainActivity;
import kk.gallerylock.PasswordChangeActivity;
import kk.gallerylock.PatternChangesActivity;

public class PinSettingsFragment extends Fragment {

    private SwitchCompat patternLockSwitch;
    private SwitchCompat makePatternVisibleSwitch;
    private SwitchCompat faceDownSwitch;
    private SwitchCompat fingerLockSwitch;
    private LinearLayout changePinLayout;
    private LinearLayout changePatternLayout;
    private IndividualSettingActivity activity;


    /**
     * Handles only request code 1, pattern creation. On RESULT_OK the pattern is saved and
     * locktype is set to the enable string. In every case the switch is then reset from the stored
     * locktype, so a cancelled first-time creation unchecks it. setChecked fires the switch
     * listener only when the state actually changes, and the listener then writes the same value
     * back.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    FileOperations.savePattern(data.getCharArrayExtra(CreatePatternActivity.EXTRA_PATTERN), activity);
                    // locktype holds the localized enable or disable string, not a boolean, so
                    // every comparison uses getString on the same resources.
                    activity.preferences.edit().putString("locktype", getString(R.string.enable)).commit();
                    Toast.makeText(activity, getString(R.string.pattern_saved), Toast.LENGTH_LONG).show();
                }
                patternLockSwitch.setChecked(activity.preferences.getString("locktype", getString(R.string.disable)).equals(getString(R.string.enable)));
                break;
            default:
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_pin_fragment, container, false);
        patternLockSwitch = (SwitchCompat) v.findViewById(R.id.pattern_lock_switch);
        makePatternVisibleSwitch = (SwitchCompat) v.findViewById(R.id.make_pattern_visible);
        changePinLayout = (LinearLayout) v.findViewById(R.id.change_pin_click);
        changePatternLayout = (LinearLayout) v.findViewById(R.id.change_pattern_click);
        faceDownSwitch = (SwitchCompat) v.findViewById(R.id.facedown_click);
        fingerLockSwitch = (SwitchCompat) v.findViewById(R.id.finger_lock_click);
        activity = (IndividualSettingActivity) getActivity();
        // The default is the disable string, so a missing key reads as off.
        patternLockSwitch.setChecked(activity.preferences.getString("locktype", getString(R.string.disable)).equals(getString(R.string.enable)));
        patternLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching on with no saved pattern puts off the preference write until a pattern
                // is created; in every other case, including switching off, the new state is
                // stored at once.
                if (isChecked && FileOperations.loadPattern(activity) == null) {
                    // lockOnResume is cleared on the activity before each outside screen is
                    // started, here and in the PIN and pattern rows.
                    activity.lockOnResume = false;
                    Intent intent = new Intent(CreatePatternActivity.ACTION_CREATE_PATTERN, null, activity, PatternChangesActivity.class);
                    // Started from the fragment, so the result comes back to this fragment's
                    // onActivityResult.
                    startActivityForResult(intent, 1);
                } else {
                    activity.preferences
                            .edit()
                            .putString("locktype", isChecked ? getString(R.string.enable) : getString(R.string.disable))
                            .commit();
                }
            }
        });
        makePatternVisibleSwitch.setChecked(activity.preferences.getBoolean("make_pattern_visible", true));
        makePatternVisibleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                activity.preferences.edit().putBoolean("make_pattern_visible", isChecked).apply();
            }
        });
        // Face-down locking defaults to off.
        faceDownSwitch.setChecked(activity.preferences.getBoolean("facedown_lock", false));
        faceDownSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is written and the sensor is registered on GalleryMainActivity's
                // shared instance as soon as the notice is shown, not when it is dismissed.
                if (isChecked) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(getString(R.string.it_may_affect_app_performance));
                    builder.setPositiveButton(getString(R.string.got_it), null);
                    AlertDialog ad = builder.create();
                    ad.show();
                    activity.preferences.edit().putBoolean("facedown_lock", true).commit();
                    GalleryMainActivity.getInstance().registerFaceDownSensor();
                } else {
                    activity.preferences.edit().putBoolean("facedown_lock", false).commit();
                    GalleryMainActivity.getInstance().unregisterFaceDownSensor();

                }


            }
        });
        fingerLockSwitch.setChecked(activity.preferences.getBoolean("finger_lock", false));
        fingerLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The requested state is stored only on API 23 or later, when FingerprintManager
                // is available, hardware is present and at least one fingerprint is enrolled.
                // Every other case shows a message and forces both the switch and the preference
                // to false. These checks also run when switching off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Marshmallow+
                    FingerprintManager fingerprintManager = activity.getSystemService(FingerprintManager.class);
                    if (fingerprintManager != null) {
                        if (fingerprintManager.isHardwareDetected()) {
                            if (fingerprintManager.hasEnrolledFingerprints()) {
                                activity.preferences.edit().putBoolean("finger_lock", isChecked).commit();
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setMessage("Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint");
                                builder.setPositiveButton(getString(R.string.got_it), null);
                                AlertDialog ad = builder.create();
                                ad.show();
                                fingerLockSwitch.setChecked(false);
                                activity.preferences.edit().putBoolean("finger_lock", false).commit();
                            }
                        } else {
                            Toast.makeText(activity, getString(R.string.fingerprint_not_supported), Toast.LENGTH_SHORT).show();
                            fingerLockSwitch.setChecked(false);
                            activity.preferences.edit().putBoolean("finger_lock", false).commit();
                        }
                    } else {
                        Toast.makeText(activity, getString(R.string.fingerprint_not_supported), Toast.LENGTH_SHORT).show();
                        fingerLockSwitch.setChecked(false);
                        activity.preferences.edit().putBoolean("finger_lock", false).commit();
                    }
                } else {
                    Toast.makeText(activity, getString(R.string.fingerprint_not_supported), Toast.LENGTH_SHORT).show();
                    fingerLockSwitch.setChecked(false);
                    activity.preferences.edit().putBoolean("finger_lock", false).commit();


                }

            }
        });
        changePinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.lockOnResume = false;
                Intent intent = new Intent(activity, PasswordChangeActivity.class);
                // Started through the activity with request code 0, so its result goes to the
                // activity and not to this fragment.
                activity.startActivityForResult(intent, 0);
            }
        });
        changePatternLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.lockOnResume = false;
                // Uses the same request as enabling the lock, so a successful change also turns
                // the pattern lock on.
                Intent intent = new Intent(CreatePatternActivity.ACTION_CREATE_PATTERN, null, activity, PatternChangesActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        return v;
    }

}
