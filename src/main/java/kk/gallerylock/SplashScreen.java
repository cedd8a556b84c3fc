/*
 * Routes each app launch. Below Oreo it first starts DetectorService when AppLockStore reports at
 * least one locked entry. It then opens the calculator with the stored password if a login row
 * exists and "secret_door_onoff" is off; otherwise it opens WelcomeActivity. In both cases it
 * finishes itself.
 */
package kk.gallerylock;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.android.calculator2.Utils;
import com.orhanobut.logger.Logger;

import app.applock.lock_ui.AppLockStore;
import kk.applock.services.DetectorService;
import kk.calc.CalculatorLollipop;
import kk.calc.CalculatorPrevious;
import kk.commonutils.DatabaseHelper;

public class SplashScreen extends BaseActivity {
    private DatabaseHelper dbHelper;
    /**
     * Filled only by hasStoredLogin, and stays null when logininfo has no rows.
     */
    private String storedPassword;

    /**
     * Returns true only when logininfo has at least one row, and keeps that row's first column in
     * storedPassword as a side effect. A query error is logged and counts as no login.
     */
    private boolean hasStoredLogin() {
        boolean hasLogin = false;
        SQLiteDatabase db = dbHelper.dbHelper.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("select * from logininfo", null);
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                storedPassword = cursor.getString(0);
                hasLogin = true;
            }


            cursor.close();
            db.close();
        } catch (Exception e) {
            Log.i("Error", e.toString());

        }
        return hasLogin;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            AppLockStore appLockStore = AppLockStore.getInstance(this);
            if (appLockStore.getLockedCount() > 0) {
                Logger.i("start service");
                Intent detectorService = new Intent(SplashScreen.this,
                        DetectorService.class);
                startService(detectorService);
            }
        }
        // Must exist before hasStoredLogin runs, because that method reads the database through
        // it.
        dbHelper = new DatabaseHelper(this);
        Intent intent;
        // hasStoredLogin is evaluated first, so storedPassword is set before the extra is added.
        // With "secret_door_onoff" true, even a stored login leads to WelcomeActivity.
        if (hasStoredLogin() && !preferences.getBoolean("secret_door_onoff", false)) {
            if (Utils.hasLollipop()) {
                intent = new Intent(SplashScreen.this,
                        CalculatorLollipop.class);

            } else {
                intent = new Intent(SplashScreen.this, CalculatorPrevious.class);
            }
            intent.putExtra("password", storedPassword);
        } else {
            intent = new Intent(SplashScreen.this, WelcomeActivity.class);
        }
        startActivity(intent);

        finish();
    }
}
