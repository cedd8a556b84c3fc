/*
 * Entry screen that makes sure storage permission is held before routing on. onCreate wires the
 * permission button. If the secret door is on and permission is already held, it routes at once;
 * otherwise routing waits for a button press or for the permission callback with request code
 * 2909. openNextScreen picks a secret door screen from "secret_door_value". Otherwise it opens the
 * pattern login when "locktype" holds the enable string, or LoginActivity when it does not, and
 * then finishes this screen.
 */
package kk.gallerylock;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.kk.android.lockpattern.LockPatternActivity;
import com.orhanobut.logger.Logger;

import inno.calculator.vault.R;

import kk.commonutils.FileOperations;
import kk.commonutils.ThemeUtils;
import app.settings.SecretDoorFullViewActivity;

public class WelcomeActivity extends BaseActivity {
    private TextView permissionButton;
    
    /**
     * Returns true when a request dialog was started, so the caller must wait for
     * onRequestPermissionsResult. Below 6.0, permissions are granted at install, so this always
     * returns false there.
     */
    private boolean requestStoragePermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean needsRead = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
            boolean needsWrite = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
            Logger.i("needsRead :: " + needsRead + ", " + needsWrite);
            if (needsRead || needsWrite) {
                // Both permissions are requested even if only one is missing.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2909);
                return true;
            }
        }
        return false;
    }

    private void openNextScreen() {
        // With the door on, values 1, 2 and 3 pick the empty-gallery, loading and force-close
        // screens; any other value falls through to the normal login.
        if(preferences.getBoolean("secret_door_onoff", false) && preferences.getInt("secret_door_value", 0) == 1){
            Intent intent = new Intent(this, SecretDoorFullViewActivity.class);
            intent.putExtra("title", getString(R.string.empty_gallery_screen));
            intent.putExtra("type", SecretDoorFullViewActivity.FullViewScreen.EMPTY_GALLERY_SCREEN);
            intent.putExtra("fromSettings", false);
            startActivity(intent);
        }else if(preferences.getBoolean("secret_door_onoff", false) && preferences.getInt("secret_door_value", 0) == 2){
            Intent intent = new Intent(this, SecretDoorFullViewActivity.class);
            intent.putExtra("title", getString(R.string.loading_screen));
            intent.putExtra("type", SecretDoorFullViewActivity.FullViewScreen.LOADING_SCREEN);
            intent.putExtra("fromSettings", false);
            startActivity(intent);
        }else if(preferences.getBoolean("secret_door_onoff", false) && preferences.getInt("secret_door_value", 0) == 3){
            startActivity(new Intent(this, app.settings.SecretDoorForceCloseActivity.class));
        }else{
            // The default is the "disable" string, so the pattern login runs only when "locktype"
            // holds the enable string.
            if(preferences.getString("locktype", getString(R.string.disable)).equals(getString(R.string.enable))){
                char[] storedPattern = FileOperations.loadPattern(this);
                Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null,
                        this, LoginPatternActivity.class);
                // The stored pattern is passed in for LoginPatternActivity to compare against.
                intent.putExtra(LockPatternActivity.EXTRA_PATTERN, storedPattern);
                startActivityForResult(intent, 2);
            }else{
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }
        }
        // Every branch reaches this line, so this screen leaves the back stack once routing is
        // done.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this, preferences);
        setContentView(R.layout.welcome_activity);
        Toolbar toolbar = (Toolbar)findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        permissionButton = (TextView)findViewById(R.id.permission_button);
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!requestStoragePermissionIfNeeded()){
                    openNextScreen();
                }
            }
        });
        // Because of the short-circuit, the permission check, and any request dialog it starts,
        // runs only when the secret door is on.
        if(preferences.getBoolean("secret_door_onoff", false) && !requestStoragePermissionIfNeeded()){
            openNextScreen();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2909: {
                // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE given the
                // order of the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.i("Permission Granted");
                    openNextScreen();
                } else {
                    Logger.i("Permission Denied");
                    Toast.makeText(this, R.string.without_this_permission_app_will_never_work, Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }
}
