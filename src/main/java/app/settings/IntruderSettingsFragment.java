/*
 * Drives the intruder-photo settings screen: two switches, an attempts picker, a link to the
 * captured-photos list and a help dialog. Each one saves straight into the host activity's
 * preferences under keys such as intruder_selfie, shutter_sound and intruder_noof_times. Turning
 * on intruder_selfie needs the camera permission. When it is missing the switch stays off, and a
 * confirm dialog leads to the system request. The host then calls onCameraPermissionGranted or
 * onCameraPermissionDenied with the outcome, which update the switch, the preference and
 * cameraPermissionMissing. onCreateView must run first, since it binds every view and the host
 * these callbacks use.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import inno.calculator.vault.R;
import kk.commonutils.PermissionHelper;
import ui.dialog.ConfirmDialog;
import ui.dialog.ConfirmDialog.ConfirmDialogListener;

public class IntruderSettingsFragment extends Fragment{

    /**
     * Labels for the attempt count; the stored value is the index, so 0 shows "1 times" and 6
     * shows "7 times".
     */
    private final CharSequence timeOptions[] = new CharSequence[]{"1 times",
                "2 times", "3 times", "4 times", "5 times", "6 times", "7 times"};

    private IndividualSettingActivity host;
    private PermissionHelper helper;
    private SwitchCompat intruderSwitch, shutterSwitch;

    private int noOfTimes;
    private LinearLayout incorrectCodeRow, attemptsRow, howItWorksRow;
    private TextView timesText;

    /**
     * Captured once in onCreateView and cleared only by onCameraPermissionGranted; the switch
     * listener reads it to decide whether to ask for permission.
     */
    boolean cameraPermissionMissing;

    /**
     * Returns true only when a request was actually sent, that is on Android M and up with the
     * camera not yet granted. The host's lockOnResume flag is cleared first, so it is off while
     * the system dialog covers the host. The answer comes back to the host under request code
     * 2909.
     */
    private boolean requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(host, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                host.lockOnResume = false;
                ActivityCompat.requestPermissions(host, new String[]{android.Manifest.permission.CAMERA}, 2909);
                return true;
            }
        }
        return false;
    }

    /**
     * Reverts to off in both the switch and the stored preference, then tells the user why.
     */
    public void onCameraPermissionDenied() {
        intruderSwitch.setChecked(false);
        host.preferences.edit().putBoolean("intruder_selfie", false).commit();
        Toast.makeText(host, "Permission required to use camera", Toast.LENGTH_SHORT).show();
    }

    public void onCameraPermissionGranted() {
        cameraPermissionMissing=false;
        intruderSwitch.setChecked(true);
        host.preferences.edit().putBoolean("intruder_selfie", true).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.settings_breakin_alert_fragment, container, false);
        intruderSwitch=(SwitchCompat)rootView.findViewById(R.id.intruder_switch);
        shutterSwitch=(SwitchCompat)rootView.findViewById(R.id.shutter_sound_switch);
        incorrectCodeRow=(LinearLayout)rootView.findViewById(R.id.incorrect_code_click);
        attemptsRow=(LinearLayout)rootView.findViewById(R.id.breakin_attempts_click);
        howItWorksRow=(LinearLayout)rootView.findViewById(R.id.breakin_howitsworked_click);
        timesText=(TextView)rootView.findViewById(R.id.intruder_times_text);
        host = (IndividualSettingActivity) getActivity();
        helper = new PermissionHelper(host, "");
        // Decides the initial switch state: without camera access it shows off regardless of the
        // stored value; otherwise it shows the stored value, with true as the default.
        cameraPermissionMissing = ContextCompat.checkSelfPermission(host, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED;

        if (cameraPermissionMissing) {
            intruderSwitch.setChecked(false);
        } else {
            intruderSwitch.setChecked(host.preferences.getBoolean("intruder_selfie",
                    true));
        }
        intruderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cmpdButton, boolean isChecked) {
                // When this guard fails, the switch snaps back to the stored value (default false
                // here), undoing the user's toggle without saving anything.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && helper.hasPermission(host)) {
                    if (cameraPermissionMissing) {
                        intruderSwitch.setChecked(false);
                        // setChecked(false) re-enters this listener: only the user's turn-on asks
                        if (isChecked)
                        new ConfirmDialog(host, new ConfirmDialogListener() {
                            @Override
                            public void onConfirm() {
                                requestCameraPermission();
                            }
                        }).show();
                    } else {
                        // With the permission present, the new switch state is saved as is and
                        // committed synchronously.
                        if (isChecked) {
                            host.preferences.edit()
                                    .putBoolean("intruder_selfie", true).commit();
                        } else {
                            host.preferences.edit()
                                    .putBoolean("intruder_selfie", false).commit();
                        }
                    }
                } else {
                    intruderSwitch.setChecked(host.preferences.getBoolean(
                            "intruder_selfie", false));
                }
            }
        });
        shutterSwitch.setChecked(host.preferences.getBoolean("shutter_sound",
                false));
        shutterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton cmpdButton, boolean isChecked) {
                if (isChecked) {
                    host.preferences.edit()
                            .putBoolean("shutter_sound", true).commit();
                } else {
                    host.preferences.edit()
                            .putBoolean("shutter_sound", false).commit();
                }
            }
        });
        // The index must lie in 0..6 to match timeOptions; a stored value outside that range makes
        // the array lookup below throw.
        noOfTimes = host.preferences.getInt("intruder_noof_times", 0);

        timesText.setText(timeOptions[noOfTimes]);
        incorrectCodeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(host);
                // noOfTimes preselects the current choice. Picking a row saves the index and
                // updates the field so the next dialog opens on it, then refreshes the label and
                // closes the dialog.
                builder.setSingleChoiceItems(timeOptions, noOfTimes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int item) {
                                host.preferences.edit().putInt("intruder_noof_times", item).commit();
                                noOfTimes = item;
                                timesText.setText(timeOptions[item]);
                                dialog.dismiss();
                            }
                        }
                );
                androidx.appcompat.app.AlertDialog alert = builder.create();
                alert.show();
            }
        });

        attemptsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new fragment replaces this one in content_frame and is recorded in
                // host.settingsFragment; no back stack entry is added.
                host.settingsFragment = new IntruderSelfieFragment();
                FragmentTransaction trans = host.getSupportFragmentManager().beginTransaction();
                trans.replace(R.id.content_frame, host.settingsFragment);
                trans.commit();
            }
        });
        howItWorksRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(host);
                builder.setPositiveButton(R.string.got_it, null);

                AlertDialog dialog = builder.create();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                View header=host.getLayoutInflater().inflate(R.layout.how_its_worked_layout, null);
                LinearLayout imageLay=(LinearLayout)header.findViewById(R.id.banner_image);
                TextView hintsTxt=(TextView)header.findViewById(R.id.hints_text);
                imageLay.setBackgroundResource(R.drawable.banner_1);
                hintsTxt.setText(getString(R.string.automatically_take_photo_when));
                dialog.setView(header);
                dialog.show();
                // The banner is decoded again only to read its pixel width, so the dialog window
                // matches the banner image's width. The layout is set after show() so it applies
                // to the shown window.
                Bitmap bitmap= BitmapFactory.decodeResource(host.getResources(),R.drawable.banner_1);
                dialog.getWindow().setLayout(bitmap.getWidth(), WindowManager.LayoutParams.WRAP_CONTENT);

            }
        });
        return rootView;
    }
}
