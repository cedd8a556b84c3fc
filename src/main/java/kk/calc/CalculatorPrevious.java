/*
 * Calculator screen for the older calculator base class with the same unlock flow as
 * CalculatorLollipop, but without a runtime permission step. Each number press, or only equals
 * when "enter_equal_to_login" is set, compares the input with the Intent's "password" extra, opens
 * GalleryMainActivity on a match and finishes. The code 113355 leads to password recovery.
 */
package kk.calc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.android.calculator2.Calculator;
import com.android.calculator2.CalculatorGB;

import inno.calculator.vault.R;

import kk.commonutils.StorageUtils;
import kk.gallerylock.GalleryMainActivity;
import kk.gallerylock.PasswordRecoverySendActivity;

public class CalculatorPrevious extends CalculatorGB {

    protected SharedPreferences prefs;

    private String password;
    private String input = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("kk", Context.MODE_PRIVATE);
        // A missing extra leaves this null, so the password branch can never match.
        password = getIntent().getStringExtra("password");

        if (prefs.getBoolean("firstTime", true)) {
            prefs.edit().putBoolean("firstTime", false).commit();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.Attention);
            builder.setMessage(getString(R.string.to_recover_your_password_just_type) + "\n\nType your password on calculator it will open your secret vault.");
            builder.setPositiveButton(getString(R.string.Ok), null);
            builder.create().show();
        }

        setPerformAction(new Calculator.PerformAction() {

            @Override
            public void onNumberClicked(String label) {
                input = label;
                // Unless the preference is true, every number press triggers a check, so a match
                // unlocks without pressing equals.
                if(!prefs.getBoolean("enter_equal_to_login",false))
                    checkPassword();
            }

            @Override
            public void onEqualClicked() {
                checkPassword();
            }
        });


    }

    private void checkPassword(){
        // Spaces are trimmed and commas removed first, so "1,234" equals "1234". Storage roots are
        // refreshed before the gallery opens.
        if (input.trim().replace(",", "").equals(password)) {
            StorageUtils.refreshStorageRoots(CalculatorPrevious.this, prefs);
            startActivity(new Intent(this, GalleryMainActivity.class));
            finish();
        } else if (input.trim().replace(",", "").equals("113355")) {
            showRecoveryDialog();
        }
    }

    private void showRecoveryDialog() {
        // Without a saved recovery address the user only sees an info dialog. Otherwise the
        // recovery screen is started with the password.
        if (TextUtils.isEmpty(prefs.getString("recovery_mail", ""))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.Info));
            builder.setMessage(getString(R.string.sorry_you_are_not_register_mailid));
            builder.setPositiveButton(getString(R.string.Ok), null);
            builder.create();
            builder.show();
        } else {
            Intent intent = new Intent(this, PasswordRecoverySendActivity.class);
            intent.putExtra("password", password);
            startActivity(intent);
        }
    }

}
