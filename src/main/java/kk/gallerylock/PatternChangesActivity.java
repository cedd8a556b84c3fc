/*
 * Reuses the pattern-creation screen from the lockpattern library and then themes it. After the
 * parent sets up its views, the theme is applied from the "kk" preferences, the parent layout is
 * filled with the theme's primary color, and the lock logo is set.
 */
package kk.gallerylock;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kk.android.lockpattern.CreatePatternActivity;

import inno.calculator.vault.R;

import kk.commonutils.ThemeUtils;

public class PatternChangesActivity extends CreatePatternActivity {

    private LinearLayout parentLayout;
    private ImageView logoImage;
    private SharedPreferences preferences;

    private void refreshLayout() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        refreshLayout();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The class extends CreatePatternActivity rather than BaseActivity, so it opens the "kk"
        // preferences file itself for ThemeUtils.
        preferences = getSharedPreferences("kk", Context.MODE_PRIVATE);
        ThemeUtils.applyTheme(this, preferences);

        // These IDs must exist in the layout that super.onCreate inflates, or the casts return
        // null and the next calls throw.
        parentLayout = (LinearLayout) findViewById(R.id.parent_relative);
        logoImage = (ImageView) findViewById(R.id.imgLogo);

        parentLayout.setBackgroundColor(ThemeUtils.getPrimaryColor(this));
        logoImage.setImageResource(R.drawable.ic_lock_logo);

        refreshLayout();
    }
}
