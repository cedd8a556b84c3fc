/*
 * Shared base for the app's screens: onCreate opens the private "kk" preferences store and applies
 * the theme from it, then uses reflection to set ViewConfiguration's permanent-menu-key flag to
 * false, so the overflow menu shows. Subclasses must call super.onCreate before reading the
 * preferences field, and they clear lockOnResume before starting other screens.
 */
package kk.gallerylock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewConfiguration;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;

import kk.commonutils.ThemeUtils;

public class BaseActivity extends AppCompatActivity {
    public SharedPreferences preferences;
    public boolean lockOnResume;
    
    public void configureActionBar(ActionBar actionBar) {
        // The title is cleared through the activity's own support action bar, not the one passed
        // in, so a support action bar must already be set when this runs.
        getSupportActionBar().setTitle("");
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("kk", Context.MODE_PRIVATE);
        ThemeUtils.applyTheme(this, preferences);
        // Pretend there is no hardware menu key so the overflow menu is always shown
        try {
            ViewConfiguration myConfig = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(myConfig, false);
            }
        } catch (Exception ignored) {}
    }
}
