/*
 * Guards the gallery, and other apps when opened by the app lock, with a drawn pattern or an
 * optional fingerprint. onCreate applies the theme, background and ad, loads the persisted
 * AttemptTracker and may prepare a keystore cipher that onResume passes to the fingerprint handler
 * and onPause cancels. Failures go to patternFailed, which escalates the lockout, may hand over to
 * PasswordAttemptActivity and may photograph an intruder. patternSuccess, also reached by a
 * fingerprint, resets the tracker and either opens the gallery after storage permission or
 * broadcasts the unlock to the lock service.
 */
package kk.gallerylock;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.kk.android.lockpattern.LockPatternActivity;
import com.orhanobut.logger.Logger;

import inno.calculator.vault.R;

import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.anim.AnimationUtilities;
import common.utils.AppRater;
import kk.applock.services.DetectorService;
import kk.commonutils.AdUtils;
import kk.commonutils.AttemptTracker;
import kk.commonutils.DeviceInfo;
import kk.commonutils.FileOperations;
import kk.commonutils.PermissionHelper;
import kk.commonutils.StorageUtils;
import kk.commonutils.ThemeUtils;
import app.settings.FingerprintHandler;
import app.settings.IndividualSettingActivity;
import app.settings.ThemeSettingsActivity;

/**
 * Pattern drawing and matching come from LockPatternActivity; this subclass decides what each
 * outcome means through the overridden patternFailed, patternSuccess and backPressed hooks.
 */
public class LoginPatternActivity extends LockPatternActivity {
    private SharedPreferences preferences;

    private ImageView logoImage;
    private ImageView topbarLogo;
    private RelativeLayout adContainer;
    private LinearLayout linearTopLayout;
    private ImageView backgroundImage;
    private View overlayView;

    /**
     * Starts as an empty tracker, but onCreate replaces it with the persisted one from
     * loadAttempts, so failure counts and the lockout level carry over between launches; it is
     * written back in onPause and before switching to the wait screen.
     */
    private AttemptTracker lockoutTracker = new AttemptTracker();

    /**
     * Set once an intruder photo has been taken, so at most one capture and one count increment
     * happen per instance of this screen, however many further failures follow.
     */
    private boolean intruderReported = false;

    /**
     * False only when the intent carries from=outside, meaning the lock service opened this screen
     * over another app named in the packagename extra; it decides between opening the gallery and
     * broadcasting an unlock, and how Back behaves.
     */
    private boolean launchedInternally;

    /**
     * Refreshes displayMetrics from the current display; it runs in onCreate before the ad is
     * sized and again on configuration changes, so the width follows rotation.
     */
    private void updateDisplayMetrics() {
        DeviceInfo.getDpiScale(this);
        // get display dpi
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    }

    private DisplayMetrics displayMetrics;

    /**
     * Returns true only when a runtime request was actually issued, which tells patternSuccess to
     * stay on this screen and let onRequestPermissionsResult continue; below Android M storage
     * permissions are granted at install, so it returns false.
     */
    private boolean requestStoragePermissionsIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean needsRead = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
            boolean needsWrite = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
            Logger.i("needsRead :: " + needsRead + ", " + needsWrite);
            // Both permissions are requested together if either is missing; request code 2909 is
            // the one matched in onRequestPermissionsResult.
            if (needsRead || needsWrite) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, 2909);
                return true;
            }
        }
        return false;
    }

    /**
     * These back the optional fingerprint unlock; cryptoObject is built in onCreate and passed to
     * authenticate in onResume.
     */
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private FingerprintManager.CryptoObject cryptoObject;

    /**
     * Builds an AES/CBC/PKCS7 cipher in encrypt mode with the keystore key default_key, which
     * initKeyStore must have created first; it returns null on any of the caught failures. Because
     * the key requires user authentication, the cipher only becomes usable once the fingerprint
     * handler authenticates with it.
     */
    private Cipher createCipher() {
        try {
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            SecretKey key = (SecretKey) keyStore.getKey("default_key", null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | UnrecoverableKeyException | KeyStoreException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens the Android keystore and generates an AES key under the alias default_key for encrypt
     * and decrypt with CBC and PKCS7, marked as requiring user authentication so it is tied to the
     * fingerprint check. Failures are only printed, which leaves createCipher to fail in turn.
     */
    private void initKeyStore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyStore.load(null);
            keyGenerator.init(new KeyGenParameterSpec.Builder("default_key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created only when finger_lock is on and the device runs Android M or later; onResume and
     * onPause use it under the same two conditions.
     */
    private FingerprintHandler fingerprintAuthenticator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // set theme
        preferences = getSharedPreferences("kk", Context.MODE_PRIVATE);
        // The theme must be applied before super.onCreate, since the superclass builds the layout
        // that the findViewById calls below read.
        ThemeUtils.applyTheme(this, preferences);
        super.onCreate(savedInstanceState);
        // make_pattern_visible defaults to true, so stealth mode stays off unless the user turned
        // visibility off.
        setStealthMode(!preferences.getBoolean("make_pattern_visible", true));

        // initialize all the layout, special properties
        logoImage = (ImageView) findViewById(R.id.imgLogo);
        topbarLogo = (ImageView) findViewById(R.id.imgLogo_topbar);
        // The top-bar icon stays hidden until an ad takes the place of the main logo.
        topbarLogo.setVisibility(View.GONE);
        adContainer = (RelativeLayout) findViewById(R.id.adContainer);
        linearTopLayout = (LinearLayout) findViewById(R.id.linear_top_layout);
        backgroundImage = (ImageView) findViewById(R.id.background_img);
        overlayView = findViewById(R.id.imageview_overlay);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.innorriors);
        linearTopLayout.setBackgroundResource(ThemeUtils.getTopbarColorRes(preferences));
        logoImage.setImageResource(R.drawable.ic_lock_logo);
        // load attempts count for locking further
        lockoutTracker = lockoutTracker.loadAttempts(LoginPatternActivity.this);
        if (lockoutTracker != null) {
            if (!lockoutTracker.canAttempt()) {
                Intent intent = new Intent(this, PasswordAttemptActivity.class);
                startActivity(intent);
                finish();
            }
        }
        // if opened from outside, show the locked app's icon
        if (getIntent().hasExtra("from") && getIntent().getStringExtra("from").equals("outside")) {
            launchedInternally = false;
            MyApplication.picasso.load("app-icon:" + getIntent().getStringExtra("packagename")).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(logoImage);
        } else {
            launchedInternally = true;
        }
        // if lock screen is user defined or select, then set background
        if (preferences.getInt("lock_screen_theme_type", -1) == ThemeUtils.LockScreenThemeType.USER_DEFINED.ordinal()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.BLACK);
            }
            backgroundImage.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.VISIBLE);
            // The file's last-modified time serves as the Glide cache signature, so an image
            // replaced at the same path loads fresh instead of from cache.
            Glide.with(this).load(new File(preferences.getString("lock_screen_theme_path", ""))).signature(new StringSignature(String.valueOf(new File(preferences.getString("lock_screen_theme_path", "")).lastModified()))).centerCrop().into(backgroundImage);
        } else if (preferences.getInt("lock_screen_theme_resource_id", -1) == -1 || !ThemeUtils.isThemeImageId(preferences.getInt("lock_screen_theme_resource_id", -1))) {
            backgroundImage.setVisibility(View.GONE);
            overlayView.setVisibility(View.GONE);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.BLACK);
            }
            backgroundImage.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.VISIBLE);
            Glide.with(this).load(preferences.getInt("lock_screen_theme_resource_id", -1)).centerCrop().into(backgroundImage);
        }
        int adContainerWidth = 0;
        updateDisplayMetrics();
        // The ad spans the screen width divided by 1.3, truncated; for example, 1080 pixels gives
        // 830.
        adContainerWidth = (int) ((float) displayMetrics.widthPixels / 1.3f);
        // loading ad
        AdUtils.showDefaultNativeAd(LoginPatternActivity.this, adContainer, adContainerWidth, new AdUtils.ViewReadyListener() {
            @Override
            public void onViewReady(final View nativeAdView) {
                AnimationUtilities.animateOut(logoImage, 100, new AnimationUtilities.AnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        logoImage.setVisibility(View.GONE);
                        adContainer.setVisibility(View.VISIBLE);
                        AnimationUtilities.animateIn(adContainer, 100);
                    }
                });
                // For another app's lock, that app's icon moves to the top bar, because the
                // central logo is now gone.
                if (!launchedInternally) {
                    topbarLogo.setVisibility(View.VISIBLE);
                    MyApplication.picasso.load("app-icon:" + getIntent().getStringExtra("packagename")).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(topbarLogo);
                }
            }
        });
        // init fingerprint prompt, if available.
        boolean fingerprintAuthEnabled = preferences.getBoolean("finger_lock", false);
        // A fingerprint success is routed through patternSuccess, so it unlocks exactly like a
        // correct pattern; errors are only logged.
        if (fingerprintAuthEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
            fingerprintAuthenticator = new FingerprintHandler(fingerprintManager, new FingerprintHandler.Listener() {
                @Override
                public void onSuccess() {
                    patternSuccess();
                }

                @Override
                public void onError(String error) {
                    Logger.i("error :: " + error);
                }
            });
            boolean available = fingerprintAuthenticator.isFingerprintAvailable();
            // The crypto object is built only when the handler reports fingerprints as available.
            if (available) {
                try {
                    initKeyStore();
                    Cipher cipher = createCipher();
                    cryptoObject = new FingerprintManager.CryptoObject(cipher);
                } catch (Exception e) {

                }
            }
        }
        Logger.i("opening pattern lock successful");
    }

    /**
     * Switches to LoginActivity with fromPatternLock set, plays a slide transition and finishes
     * this screen; both the lock-type menu item and the forgot-pattern dialog lead here.
     */
    private void openLoginScreen() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("fromPatternLock", true);
        startActivity(intent);
        this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        finish();
    }

    /**
     * The OK button leads to LoginActivity, so a user who forgot the pattern unlocks through that
     * screen instead.
     */
    private void showForgotPatternDialog() {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setTitle(getString(R.string.Info));
        alertbox.setMessage(getString(R.string.forgot_pattern_msg));
        alertbox.setPositiveButton(getString(R.string.Ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openLoginScreen();
            }
        });
        alertbox.create();
        alertbox.show();
    }

    /**
     * The shared login menu is reused: the lock-type item is relabelled to switch to the number
     * lock, and the forgot item is retitled for the pattern.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login_activity_menu, menu);

        MenuItem forgotItem;
        MenuItem lockTypeItem;

        lockTypeItem = menu.findItem(R.id.action_pattern_lock);
        forgotItem = menu.findItem(R.id.action_forget_bin);

        lockTypeItem.setIcon(R.drawable.ic_action_switch_pin);
        lockTypeItem.setTitle(R.string.number_lock);

        forgotItem.setTitle("Forgot pattern?");
        return true;
    }

    /**
     * Every item, unknown ones included, returns true, so a selection is always consumed. Home
     * opens app rating rather than navigating up, and the theme screen is started for a result so
     * onActivityResult can relaunch this screen after a theme change.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_pattern_lock:
                openLoginScreen();
                return true;
            case android.R.id.home:
                AppRater.rateApp(this);
                return true;
            case R.id.action_forget_bin:
                showForgotPatternDialog();
                return true;
            case R.id.action_share:
                AppRater.shareApp(this, getString(R.string.share_app_msg));
                return true;
            case R.id.action_theme:
                Intent intent = new Intent(LoginPatternActivity.this, ThemeSettingsActivity.class);
                LoginPatternActivity.this.startActivityForResult(intent, 0);
                return true;
            case R.id.action_about:
                Intent infoIntent = new Intent(this, InfoActivity.class);
                startActivity(infoIntent);
                return true;
            default:
                return true;
        }
    }

    /**
     * Takes a photo only when intruder_selfie is enabled (default true), tagged with the locked
     * app's package when opened from outside, or with this app's own package otherwise. It returns
     * whatever takePicture reports, and patternFailed uses that to decide whether to count the
     * break-in.
     */
    private boolean captureIntruderSelfie() {
        PermissionHelper permissionHelper;

        // if intruder selfie is enabled, then take pic
        if (preferences.getBoolean("intruder_selfie", true)) {
            if (!launchedInternally) {
                permissionHelper = new PermissionHelper(LoginPatternActivity.this, getIntent().getStringExtra("packagename"));
            } else {
                permissionHelper = new PermissionHelper(LoginPatternActivity.this, LoginPatternActivity.this.getPackageName());
            }
            return permissionHelper.takePicture();
        }
        return false;
    }

    /**
     * From outside, Back sends the user to the home screen and closes this screen instead of
     * returning to the protected app; when opened inside the app, Back does nothing here.
     */
    @Override
    public void backPressed() {
        if (!launchedInternally) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Saving here keeps the failure counts even if the user leaves mid-attempt, and fingerprint
     * listening is cancelled to match the authenticate call in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (lockoutTracker != null) {
            lockoutTracker.save(lockoutTracker, LoginPatternActivity.this);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean fingerprintAuthEnabled = preferences.getBoolean("finger_lock", false);
            if (fingerprintAuthEnabled) fingerprintAuthenticator.cancel();
        }
    }

    /**
     * Continues the unlock that patternSuccess paused for permissions; only the first result, for
     * write storage, is checked. On denial the user stays on this screen and sees a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2909:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.i("Permission Granted");
                    StorageUtils.refreshStorageRoots(LoginPatternActivity.this, preferences);
                    startActivity(new Intent(LoginPatternActivity.this, GalleryMainActivity.class));
                    finish();
                } else {
                    Logger.i("Permission Denied");
                    Toast.makeText(LoginPatternActivity.this, R.string.without_this_permission_app_will_never_work, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * When the theme screen returns with DeviceInfo.themeChanged set, the flag is cleared and this
     * screen is relaunched in compare mode with the stored pattern, then the current instance
     * finishes so the new theme takes effect.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (DeviceInfo.themeChanged) {
            DeviceInfo.themeChanged = false;
            final char[] oldPattern = FileOperations.loadPattern(LoginPatternActivity.this);
            final Intent intent = new Intent(ACTION_COMPARE_PATTERN, null,
                    LoginPatternActivity.this, LoginPatternActivity.class);
            intent.putExtra(EXTRA_PATTERN, oldPattern);
            startActivityForResult(intent, 2);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Display metrics are refreshed before the superclass handles the change.
        updateDisplayMetrics();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Listening restarts on every resume, pairing with the cancel in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean fingerprintAuthEnabled = preferences.getBoolean("finger_lock", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && fingerprintAuthEnabled)
            fingerprintAuthenticator.authenticate(cryptoObject);
    }

    @Override
    public void patternFailed(int retryCount) {
        // Each failure is recorded first; when advanceLevel refuses to continue, the tracker is
        // saved and the timed wait screen takes over.
        lockoutTracker.recordAttempt();
        if (lockoutTracker != null) {
            if (!lockoutTracker.advanceLevel()) {
                lockoutTracker.save(lockoutTracker, LoginPatternActivity.this);
                startActivity(new Intent(LoginPatternActivity.this, PasswordAttemptActivity.class));
                finish();
            }
        }
        lockoutTracker.logState();
        // report an intruder
        // if intruder number of times are set and the attempt failure is same, then don't report yet
        if (lockoutTracker.getLevel() == AttemptTracker.AttemptLevel.NORMAL
                && lockoutTracker.getNoOfAttempts() > preferences.getInt("intruder_noof_times", 0)
                && !intruderReported) {
            if (captureIntruderSelfie()) {
                intruderReported = true;
                preferences.edit().putInt("new_intruder_count", preferences.getInt("new_intruder_count", 0) + 1).commit();
            }
        }
    }

    @Override
    public boolean patternSuccess() {
        // Resets the failure tracker, then either opens the gallery (inside the app) or reports
        // the unlock to the lock service (outside).
        lockoutTracker.reset();
        if (launchedInternally) {
            // If a permission request was issued, the method returns false and leaves
            // onRequestPermissionsResult to refresh storage and open the gallery.
            boolean permissionRequested = requestStoragePermissionsIfNeeded();
            if (!permissionRequested) {
                StorageUtils.refreshStorageRoots(LoginPatternActivity.this, preferences);
                startActivity(new Intent(LoginPatternActivity.this, GalleryMainActivity.class));
                finish();
                return true;
            }
            return false;
        } else {
            // tell the lock service that this app was unlocked
            sendBroadcast(new Intent().setAction("ACTION_APPLICATION_PASSED").setPackage(getPackageName()).putExtra("EXTRA_PACKAGE_NAME", getIntent().getStringExtra("packagename")));
            // set the polling interval to 100 milliseconds
            DetectorService.pollInterval = 100;
            // Finishes with no transition animation, so the unlocked app shows directly.
            finish();
            overridePendingTransition(0, 0);
        }
        // Reached only in the outside case, since the inside branch always returns; any pending
        // break-in count opens the alert screen in a new task.
        if (preferences.getInt("new_intruder_count", 0) >= 1) {
            Intent intent = new Intent(this, IndividualSettingActivity.class);
            intent.putExtra("title", getString(R.string.break_in_alert));
            intent.putExtra("type", MainActivity.SettingType.BREAK_ALERT);
            intent.putExtra("from", "home");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        return false;
    }
}
