/*
 * Puts a calculator screen in front of the gallery vault. Each number press, or only the equals
 * press when the "enter_equal_to_login" preference is set, compares the text passed in with the
 * password passed in through the Intent. On a match it asks for storage permission on API 23 and
 * later, then opens GalleryMainActivity and finishes. Entering the fixed code 113355 starts
 * password recovery instead. State is kept in the "kk" preferences.
 */
package kk.calc;

import androidx.core.content.ContextCompat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.android.calculator2.Calculator;
import com.android.calculator2.CalculatorL;
import com.orhanobut.logger.Logger;

import inno.calculator.vault.R;

import kk.commonutils.StorageUtils;
import kk.gallerylock.GalleryMainActivity;
import kk.gallerylock.PasswordRecoverySendActivity;

public class CalculatorLollipop extends CalculatorL {

    protected SharedPreferences prefs;

    private String password;
    /**
     * Holds the latest label from the calculator callback and replaces the previous value on each
     * press rather than adding to it.
     */
    private String input = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("kk", Context.MODE_PRIVATE);
        // If the launching Intent has no "password" extra this is null, and no input matches it.
        password = getIntent().getStringExtra("password");

        // commit writes the flag synchronously, so the hint shows only on the first launch.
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
                // By default the check runs on every number press, so the vault opens as soon as
                // the input matches, with no equals needed.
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

        // Trims spaces and removes commas before comparing, so "12,345" matches the password
        // "12345".
        if (input.trim().replace(",", "").equals(password)) {
            if(!requestStoragePermissions()){
                StorageUtils.refreshStorageRoots(CalculatorLollipop.this, prefs);
                startActivity(new Intent(this, GalleryMainActivity.class));
                finish();
            }
        } else if (input.trim().replace(",", "").equals("113355")) {
            showRecoveryDialog();
        }
    }
    /**
     * Returns true when a permission request was just made. checkPassword then waits, and
     * onRequestPermissionsResult finishes the unlock. Below API 23 it always returns false.
     */
    private boolean requestStoragePermissions() {
        boolean canWriteStorage = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean needsReadStorage = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED;
            boolean needsWriteStorage = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED;
            Logger.i("needsRead :: " + needsReadStorage + ", " + needsWriteStorage);
            if (needsWriteStorage || needsReadStorage) {
                canWriteStorage = false;
                // Request code 2909 routes the answer to the case in onRequestPermissionsResult.
                // WRITE comes first in the array, so its result is grantResults[0].
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, 2909);
            }
        }
        // For example, with read granted and write missing: canWriteStorage becomes false, so true
        // is returned and the gallery is not opened yet.
        return !canWriteStorage;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2909:
                // Only the first result, the write permission, decides whether the vault opens. An
                // empty result array counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.i("Permission Granted");
                    StorageUtils.refreshStorageRoots(CalculatorLollipop.this, prefs);
                    startActivity(new Intent(this, GalleryMainActivity.class));
                    finish();
                } else {
                    Logger.i("Permission Denied");
                    Toast.makeText(this, R.string.without_this_permission_app_will_never_work, Toast.LENGTH_SHORT).show();
                }
        }
    }

    private void showRecoveryDialog() {
        // With no recovery address saved, only an info dialog is shown. Otherwise the recovery
        // screen gets the current password.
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
