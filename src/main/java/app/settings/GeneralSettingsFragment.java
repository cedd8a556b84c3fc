/*
 * Builds the general settings screen and binds each row either to a shared preference or to an
 * action on the hosting IndividualSettingActivity, whose preferences, lockOnResume, purchased and
 * billingHelper fields it reads and writes directly. onCreateView inflates the layout, looks up
 * the views, restores saved values, then runs setPremiumData and installs the click and change
 * listeners. The rows that leave for another screen or open the purchase dialog first set
 * lockOnResume to false on the activity.
 */
package app.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import inno.calculator.vault.R;

import kk.commonutils.DeviceInfo;
import kk.commonutils.PurchaseManager;
import kk.gallerylock.RecoveryEmailActivity;

public class GeneralSettingsFragment extends Fragment {

    private LinearLayout buyPremiumLayout;
    private LinearLayout privacyPolicyLayout;
    private LinearLayout adFreeLayout;
    private SwitchCompat trashSwitch;
    private LinearLayout manageEmailLayout;
    private LinearLayout slideShowLayout;
    private TextView slideShowText, unlockedLocationText;
    /**
     * Host activity, cast in onCreateView; every listener below goes through it for preferences
     * and navigation state.
     */
    private IndividualSettingActivity activity;
    /**
     * Index into items of the current slideshow interval, kept in step with the stored "slideshow"
     * value so the dialog can preselect it.
     */
    private int itemSelected;
    /**
     * Choices shown in the interval dialog; a stored index of 0 maps to "2 Sec" and 6 maps to "8
     * Sec".
     */
    private final CharSequence[] items = {"2 Sec", "3 Sec", "4 Sec", "5 Sec", "6 Sec", "7 Sec", "8 Sec"};


    /**
     * Chooses between the unlicensed and licensed setup from the license status string; only the
     * exact value "Success" counts as licensed.
     */
    private void setPremiumData() {

        if (!DeviceInfo.getLicenseStatus(activity).equals("Success")) {
            activity.purchased = false;
            activity.billingHelper = new PurchaseManager(activity);

            // The buy row gets its click listener only in this branch.
            buyPremiumLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.lockOnResume = false;
                    activity.openPurchaseDialog();
                }
            });
        } else {
            activity.purchased = true;
            // Licensed users get the ad-free row hidden instead.
            adFreeLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_general_fragment, container, false);
        buyPremiumLayout = (LinearLayout) v.findViewById(R.id.buy_premium_click);
        adFreeLayout = (LinearLayout) v.findViewById(R.id.ad_free_layout);
        // The cast requires this fragment to be hosted by IndividualSettingActivity, and the
        // reference must be set before the preference reads below.
        activity = (IndividualSettingActivity) getActivity();
        trashSwitch = (SwitchCompat) v.findViewById(R.id.trash_enabled_click);
        manageEmailLayout = (LinearLayout) v.findViewById(R.id.manage_email_click);
        slideShowLayout = (LinearLayout) v.findViewById(R.id.slide_show_click);
        privacyPolicyLayout = (LinearLayout) v.findViewById(R.id.privacy_policy_click);
        slideShowText = (TextView) v.findViewById(R.id.slide_show_text);
        unlockedLocationText = (TextView) v.findViewById(R.id.unlocked_files_location);
        unlockedLocationText.setText(DeviceInfo.formatText(getString(R.string.your_unlocked_files_will_be_saved_at)));
        // A default of 0 selects the first interval, "2 Sec", when nothing has been saved.
        itemSelected = activity.preferences.getInt("slideshow", 0);

        slideShowText.setText(items[itemSelected]);
        setPremiumData();
        // The saved state is applied before the listener is attached, so restoring it writes
        // nothing back; trash defaults to enabled.
        trashSwitch.setChecked(activity.preferences.getBoolean("trash_enabled", true));
        trashSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Either branch stores the new state asynchronously with apply.
                if (isChecked) {
                    activity.preferences.edit().putBoolean("trash_enabled", true).apply();
                } else {
                    activity.preferences.edit().putBoolean("trash_enabled", false).apply();

                }

            }
        });
        manageEmailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.lockOnResume = false;
                Intent intent = new Intent(activity, RecoveryEmailActivity.class);
                // Tells the email screen that it was opened from settings.
                intent.putExtra("coming_from", "settings");
                activity.startActivity(intent);
            }
        });
        slideShowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getString(R.string.slideshow_interval));
                // The current index preselects a radio item; picking one saves it, updates the
                // field and the label, then closes the dialog.
                builder.setSingleChoiceItems(items, itemSelected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // commit writes synchronously here, unlike the apply used by the trash
                        // switch.
                        activity.preferences
                                .edit()
                                .putInt("slideshow", item)
                                .commit();
                        itemSelected = item;
                        slideShowText.setText(items[item]);
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        privacyPolicyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving for a browser also clears lockOnResume; if no activity can open the
                // page, startActivity throws and a toast is shown instead.
                try {
                    activity.lockOnResume = false;
                    Intent brow = new Intent(Intent.ACTION_VIEW,

                            Uri.parse("http://vaultapp.example/privacypolicy.html"));
                    activity.startActivity(brow);
                } catch (Exception w) {
                    Toast.makeText(activity, R.string.no_browser_found, Toast.LENGTH_LONG).show();
                }
            }
        });

        return v;

    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
