/*
 * Login screen for the app's numeric PIN, also used to guard another app's launch. On first run it
 * creates the PIN: the user enters it twice, it must be 4 to 8 digits, and it is stored in the
 * logininfo table. On later runs it compares keypad input with the stored value. The keypad is a
 * 4x3 grid of Buttons built at runtime. KeypadListener edits the shared enteredPassword buffer and
 * then calls updatePasswordDisplay, which keeps one dot per character. In login mode, input is
 * submitted automatically once its length matches the stored PIN. Success comes from the PIN or an
 * optional fingerprint prompt, and either opens the gallery flow or broadcasts a pass for the
 * guarded package; wrong PINs feed an AttemptTracker and may capture an intruder photo.
 */
package kk.gallerylock;

import android.Manifest;
import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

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
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import androidx.core.content.ContextCompat;
import app.anim.AnimationUtilities;
import common.utils.AppRater;
import kk.applock.services.DetectorService;
import kk.commonutils.AdUtils;
import kk.commonutils.AttemptTracker;
import kk.commonutils.DatabaseHelper;
import kk.commonutils.DeviceInfo;
import kk.commonutils.DeviceUtils;
import kk.commonutils.FileOperations;
import kk.commonutils.PermissionHelper;
import kk.commonutils.StorageUtils;
import kk.commonutils.ThemeUtils;
import app.settings.FingerprintHandler;
import app.settings.IndividualSettingActivity;
import app.settings.ThemeSettingsActivity;

/**
 * Keypad, submit logic and dot display all share state through enteredPassword, savedPassword and
 * passwordSet, so onCreate sets these before the keypad is built.
 */
public class LoginActivity extends BaseActivity {

    /**
     * Timestamp set by launchCamera and read back in onActivityResult to name the saved photo row.
     * It is static, so it is shared by every instance of this activity.
     */
    private static String photoName;
    /**
     * Created only when the finger_lock preference is on and the device runs Android M or later;
     * onResume starts it and onPause cancels it.
     */
    private FingerprintHandler fingerprintHelper;
    /**
     * Wraps the cipher from createCipher, and stays null if key creation fails with an exception.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    private Toolbar toolbar;
    private RelativeLayout keyContainer;
    private LinearLayout passcodeDisplay;
    private TextView displayText, afterCreateText, nextButton;
    private ImageView logoImage, topbarLogo, backgroundImage;
    private LinearLayout topLayout;
    private View overlayView;
    private RelativeLayout adContainer;
    /**
     * Distinct filepath values from the lockedfiles table; used only to check whether the "Camera"
     * folder row already exists.
     */
    private ArrayList<String> lockedFilePaths;
    /**
     * savedPassword is the first column of logininfo; enteredPassword is the live keypad buffer;
     * firstPassword holds the first entry during PIN creation until it is confirmed.
     */
    private String savedPassword, enteredPassword, firstPassword;
    /**
     * Pixel sizes computed in setupKeypadLayout; screenType comes from DeviceInfo.getDpiScale and
     * only values 1 to 3 change the sizes.
     */
    private int buttonWidth, buttonHeight, screenType, buttonSpacing;
    /**
     * passwordSet is true when logininfo has a row; isInternalLaunch is false only for the extra
     * from=outside; intruderRecorded limits the intruder photo to one per activity instance.
     */
    private boolean passwordSet, isInternalLaunch, intruderRecorded = false;
    /**
     * Indexed by button tag minus one. onCreate overwrites index 9 (the camera or quit key) and
     * index 11 before the keypad is built, so the last key shows backspace_button rather than
     * ok_button.
     */
    private int[] buttonImages = {R.drawable.one_button, R.drawable.two_button, R.drawable.three_button, R.drawable.four_button, R.drawable.five_button,
            R.drawable.six_button, R.drawable.seven_button, R.drawable.eight_button, R.drawable.nine_button, R.drawable.backspace_button,
            R.drawable.zero_button, R.drawable.ok_button};

    private DisplayMetrics displayMetrics;
    private DatabaseHelper dbHelper;
    /**
     * Next tag to assign in addKeypadButton; it runs from 1 to 12 and is reset before each
     * rebuild.
     */
    private int buttonIndex;
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private MenuItem patternLockItem;
    /**
     * Replaced in onCreate by the instance returned from loadAttempts.
     */
    private AttemptTracker attemptTracker = new AttemptTracker();
    /**
     * Created during field initialisation, so it posts to the thread that builds the activity; the
     * display animations run on it.
     */
    private Handler handler = new Handler();

    /**
     * Decodes only the bounds of R.drawable.one, so no bitmap memory is allocated, and keeps that
     * image's aspect ratio for every key. For example, a 200x250 image with newWidth 300 gives
     * 250/200*300 = 375.
     */
    private int scaleHeight(int newWidth) {
        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        dimensions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.one, dimensions);

        int actualHeight = dimensions.outHeight;
        int actualWidth = dimensions.outWidth;

        return (int) ((float) actualHeight / actualWidth * newWidth);
    }

    /**
     * Adds one key at absolute margins inside keyContainer. Its tag and image both come from
     * buttonIndex, so keys get tags 1 to 12 in the order of calls, and buttonIndex must be reset
     * to 1 before a rebuild or buttonImages is indexed out of range.
     */
    private void addKeypadButton(final int x, final int y, String tag) {

        Button button = new Button(this);
        button.setTag(buttonIndex);
        button.setBackgroundResource(buttonImages[buttonIndex - 1]);
        button.setOnClickListener(new KeypadListener());

        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        buttonLayoutParams.leftMargin = x;
        buttonLayoutParams.topMargin = y;
        button.setLayoutParams(buttonLayoutParams);

        keyContainer.addView(button);
        buttonIndex++;
    }

    /**
     * Returns true only when a system permission dialog was shown; the caller then skips
     * launchCamera, and the camera starts from the result for request code 2908 instead. If only
     * storage is missing but the camera is granted, nothing is requested and false is returned.
     */
    private boolean requestCameraPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean needsRead = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED;
            boolean needsWrite = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED;
            boolean needsCamera = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED;


            // Camera is placed last in this array and in the camera-only request, which is the
            // slot onRequestPermissionsResult checks.
            if ((needsRead || needsWrite) && needsCamera) {
                // Clears the inherited lockOnResume flag before the system dialog appears over
                // this activity.
                lockOnResume = false;
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.CAMERA},
                        2908);
                return true;
            }
            if (needsCamera) {
                lockOnResume = false;
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.CAMERA},
                        2908);
                return true;
            }
        }

        // Below Android M, permissions are granted at install time, so no request is needed.
        return false;
    }

    /**
     * Returns true when a storage request was sent; onLoginSuccess then stops, and navigation
     * continues from the result for request code 2909.
     */
    private boolean requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            boolean needsRead = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED;
            boolean needsWrite = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED;

            Logger.i("needsRead :: " + needsRead + ", " + needsWrite);

            // WRITE is listed first, and the result handler checks only grantResults[0], so the
            // write grant alone decides what happens next.
            if ((needsRead || needsWrite)) {
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        2909);
                return true;
            }
        }

        return false;
    }

    /**
     * Sizes the keys from screen width, orientation and dpi scale; heights keep the drawable's
     * ratio and the spacing is 4 px. For example, portrait screenType 2 on a 1080 px wide screen
     * gives 1080/3.5 = 308 px. In landscape case 1, the integer division by 2 happens first:
     * 1920/2 = 960, then 960/3.8 = 252. A screenType outside 1 to 3 leaves the previous sizes
     * unchanged, which are 0 on first use.
     */
    private void setupKeypadLayout() {
        screenType = DeviceInfo.getDpiScale(this);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if (DeviceUtils.isLandscape()) {
            switch (screenType) {
                case 1:

                    buttonSpacing = 4;
                    buttonWidth = (int) (displayMetrics.widthPixels / 2 / 3.8f);
                    buttonHeight = scaleHeight(buttonWidth);
                    break;
                case 2:
                    buttonSpacing = 4;
                    buttonWidth = (int) ((float) displayMetrics.widthPixels / 3.5f);
                    buttonHeight = scaleHeight(buttonWidth);
                    break;
                case 3:
                    buttonSpacing = 4;
                    buttonWidth = (int) (displayMetrics.widthPixels / 2 / 4f);
                    buttonHeight = scaleHeight(buttonWidth);
                    break;
            }

        } else {
            switch (screenType) {
                case 1:
                case 2:
                    buttonSpacing = 4;
                    buttonWidth = (int) ((float) displayMetrics.widthPixels / 3.5f);
                    buttonHeight = scaleHeight(buttonWidth);

                    break;
                case 3:
                    buttonSpacing = 4;
                    buttonWidth = (int) ((float) displayMetrics.widthPixels / 5f);
                    buttonHeight = scaleHeight(buttonWidth);
                    break;
            }
        }

        // Resetting the tag counter and removing the old buttons makes a rebuild after a
        // configuration change replace the keys instead of adding twelve more.
        buttonIndex = 1;
        keyContainer.removeAllViews();
        addKeypadButtons();

    }

    /**
     * Row-major loop, so tags run 1-2-3 along the top row and 10-11-12 along the bottom. Each
     * offset is size*index + (index+1)*spacing; with width 308 and spacing 4, column 2 sits at 616
     * + 12 = 628 px.
     */
    private void addKeypadButtons() {

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                addKeypadButton(buttonWidth * j + ((j + 1) * buttonSpacing), (buttonHeight * i) + ((i + 1) * buttonSpacing), i + "," + j);
            }
        }

    }

    /**
     * Syncs the dot count with enteredPassword, but each call adds or removes at most one dot, so
     * it must run after every single-character change. An empty buffer clears all dots. With
     * wrongPassword set, a shake starts after 200 ms, the dots clear when it ends, and after
     * another 200 ms the wrong_password text appears; isBreakIn then opens PasswordAttemptActivity
     * and closes this screen.
     */
    private void updatePasswordDisplay(boolean wrongPassword, final boolean isBreakIn) {

        // Hides the message at the start of every call, so the wrong-password text disappears on
        // the next key press.
        afterCreateText.setVisibility(View.GONE);

        if (enteredPassword.length() == 0) {
            if (wrongPassword) {

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation anim = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shaking);
                        anim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                passcodeDisplay.removeAllViews();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        afterCreateText.setText(getString(R.string.wrong_password));
                                        afterCreateText.setVisibility(View.VISIBLE);
                                        if (isBreakIn) {
                                            Intent intent = new Intent(LoginActivity.this, PasswordAttemptActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }
                                }, 200);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }
                        });
                        passcodeDisplay.startAnimation(anim);
                    }
                }, 200);
            } else {
                passcodeDisplay.removeAllViews();
            }

        } else if (enteredPassword.length() > passcodeDisplay.getChildCount()) {
            ImageView dot = new ImageView(LoginActivity.this);
            dot.setImageResource(R.drawable.dot);
            dot.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            passcodeDisplay.addView(dot);
        } else if (enteredPassword.length() < passcodeDisplay.getChildCount()) {
            passcodeDisplay.removeViewAt(passcodeDisplay.getChildCount() - 1);
        }
    }

    /**
     * Builds an AES/CBC/PKCS7 cipher for encryption with the keystore entry default_key. It
     * depends on keyStore having been loaded by generateFingerprintKey, and returns null on any of
     * the listed exceptions.
     */
    private Cipher createCipher() {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" +
                    KeyProperties.BLOCK_MODE_CBC + "/" +
                    KeyProperties.ENCRYPTION_PADDING_PKCS7);
            SecretKey key = (SecretKey) keyStore.getKey("default_key", null);

            cipher.init(Cipher.ENCRYPT_MODE, key);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | UnrecoverableKeyException | KeyStoreException exception) {
            exception.printStackTrace();
            return null;
        }

        return cipher;
    }

    /**
     * Generates a fresh AES key under the alias default_key every time onCreate sets up the
     * fingerprint path. Because user authentication is required, the key can be used only after
     * the user authenticates. The block mode and padding must match the transformation in
     * createCipher, or cipher.init fails.
     */
    private void generateFingerprintKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");

            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // AndroidKeyStore must be loaded, with a null parameter, before its entries can be
            // read.
            keyStore.load(null);
            keyGenerator.init(new KeyGenParameterSpec.Builder("default_key",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();

        } catch (KeyStoreException | NoSuchAlgorithmException | NoSuchProviderException
                | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
            exc.printStackTrace();
        }

    }

    /**
     * Rebuilds lockedFilePaths from the database. The count check guards the do-while, which would
     * otherwise read a row from an empty cursor. Any exception is logged and leaves the list with
     * whatever was read so far.
     */
    private void loadLockedFiles() {
        lockedFilePaths.clear();

        SQLiteDatabase db = dbHelper.dbHelper.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery("select distinct filepath from lockedfiles", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    lockedFilePaths.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();

        } catch (Exception e) {
            e.printStackTrace();
            Log.i("DB Error", e.toString());

        }
    }

    /**
     * Reads the first column of the first logininfo row into savedPassword. An empty table or any
     * exception returns false, which puts the screen into PIN-creation mode.
     */
    private boolean hasStoredPassword() {
        SQLiteDatabase db = dbHelper.dbHelper.getReadableDatabase();
        boolean hasPassword = false;
        try {
            Cursor cursor = db.rawQuery("select * from logininfo", null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                savedPassword = cursor.getString(0);
                hasPassword = true;
            }

            cursor.close();
            db.close();

        } catch (Exception e) {
            Log.i("Error", e.toString());

        }
        return hasPassword;
    }

    /**
     * Creates an empty file in the app data directory named with the current millis, and passes
     * its content Uri as EXTRA_OUTPUT so the camera app writes into it. Request code 1 is handled
     * in onActivityResult. The file itself has no extension, while its database row records the
     * name with ".jpg".
     */
    private void launchCamera() {
        photoName = System.currentTimeMillis() + "";

        File temp = new File(DeviceInfo.appDataDir + "/" + photoName);
        try {
            temp.createNewFile();

            Uri tempUri = DeviceInfo.contentUri(this, temp);

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(cameraIntent, 1);
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Without a stored recovery_mail, shows an info dialog. Otherwise it hands the saved PIN to
     * PasswordRecoverySendActivity as the "password" extra.
     */
    private void recoverPassword() {
        if (TextUtils.isEmpty(preferences.getString("recovery_mail", ""))) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(getString(R.string.Info));
            alertDialogBuilder
                    .setMessage(getString(R.string.sorry_you_are_not_register_mailid))
                    .setPositiveButton(getString(R.string.Ok), null);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            Intent recoveryIntent = new Intent(LoginActivity.this, PasswordRecoverySendActivity.class);
            recoveryIntent.putExtra("password", savedPassword);
            startActivity(recoveryIntent);
        }
    }

    /**
     * Runs only while the intruder_selfie preference is on, which defaults to true. The helper is
     * given this app's package name, or the guarded app's package name when launched from outside.
     * It returns takePicture's result, or false when the preference is off.
     */
    private boolean captureIntruderSelfie() {

        if (preferences.getBoolean("intruder_selfie", true)) {
            PermissionHelper helper = isInternalLaunch ? new PermissionHelper(this, getPackageName()) :
                    new PermissionHelper(this, getIntent().getStringExtra("packagename"));
            return helper.takePicture();
        }

        return false;
    }

    /**
     * Also called from the fingerprint success callback. The tracker is reset first, so the save
     * in onPause stores the cleared state. An internal launch goes to RecoveryEmailActivity while
     * no recovery_mail is stored, and to GalleryMainActivity otherwise. A launch from outside
     * broadcasts ACTION_APPLICATION_PASSED for the guarded package, sets the detector poll
     * interval to 100, closes without a transition, and opens the break-in alert settings in a new
     * task when new_intruder_count is at least 1.
     */
    private void onLoginSuccess() {

        attemptTracker.reset();
        if (isInternalLaunch) {
            // When a storage dialog was shown, navigation waits for request code 2909 in
            // onRequestPermissionsResult.
            if (!requestStoragePermissions()) {
                StorageUtils.refreshStorageRoots(this, preferences);
                startActivity(!preferences.contains("recovery_mail") ? new Intent(
                        LoginActivity.this, RecoveryEmailActivity.class) : new Intent(
                        LoginActivity.this, GalleryMainActivity.class));
                finish();
            }
        } else {
            sendBroadcast(new Intent().setAction("ACTION_APPLICATION_PASSED").putExtra("EXTRA_PACKAGE_NAME", getIntent().getStringExtra("packagename")));
            DetectorService.pollInterval = 100;
            finish();
            overridePendingTransition(0, 0);

            if (preferences.getInt("new_intruder_count", 0) >= 1) {

                Intent intent = new Intent(this, IndividualSettingActivity.class);
                intent.putExtra("title", getString(R.string.break_in_alert));
                intent.putExtra("type", MainActivity.SettingType.BREAK_ALERT);
                intent.putExtra("from", "home");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        }
    }

    /**
     * Login mode: a match goes to onLoginSuccess. A mismatch clears the buffer, records the
     * attempt and calls advanceLevel. When that returns false, the tracker is saved and the
     * display uses isBreakIn, so PasswordAttemptActivity opens after the shake. Create mode: the
     * first entry is held in firstPassword, and the second must equal it.
     */
    private void handlePasswordSubmit() {
        if (passwordSet) {

            if (savedPassword.equals(enteredPassword)) {
                onLoginSuccess();
            } else {
                enteredPassword = "";
                attemptTracker.recordAttempt();
                if (attemptTracker != null && !attemptTracker.advanceLevel()) {
                    attemptTracker.save(attemptTracker, this);
                    updatePasswordDisplay(true, true);
                } else {
                    updatePasswordDisplay(true, false);
                }
                attemptTracker.logState();

                // With intruder_noof_times unset (default 0), the first wrong attempt at NORMAL
                // level qualifies. The new_intruder_count counter rises only when takePicture
                // returned true, and at most once per activity instance.
                if (attemptTracker.getLevel() == AttemptTracker.AttemptLevel.NORMAL && attemptTracker.getNoOfAttempts() > preferences.getInt("intruder_noof_times", 0) && !intruderRecorded) {
                    if (captureIntruderSelfie()) {
                        intruderRecorded = true;
                        preferences.edit().putInt("new_intruder_count", preferences.getInt("new_intruder_count", 0) + 1).commit();
                    }
                }
            }

        } else {
            // Create mode, first pass: the entry moves to firstPassword and the buffer is emptied
            // for the confirmation.
            if (TextUtils.isEmpty(firstPassword)) {
                firstPassword = enteredPassword;
                enteredPassword = "";
                updatePasswordDisplay(false, false);
                displayText.setText(getString(R.string.re_enter_password));
            } else if (firstPassword.equals(enteredPassword)) {
                // Stored alongside the PIN as a string in the default locale's date-time format.
                String currentTime = (DateFormat.getDateTimeInstance()).format(new Date());

                // Deleting first keeps logininfo at a single row, which hasStoredPassword reads as
                // row one.
                dbHelper.deleteAll("logininfo");
                ContentValues values = new ContentValues();
                values.put("password", enteredPassword);
                values.put("datetxt", currentTime);
                dbHelper.insertRow(values, "logininfo");
                Toast.makeText(LoginActivity.this, getString(R.string.password_saved), Toast.LENGTH_LONG).show();
                StorageUtils.refreshStorageRoots(LoginActivity.this, preferences);
                startActivity(new Intent(LoginActivity.this, RecoveryEmailActivity.class));
                finish();
            } else {
                Toast.makeText(LoginActivity.this, getString(R.string.incorrect), Toast.LENGTH_LONG).show();
                enteredPassword = firstPassword = "";
                updatePasswordDisplay(false, false);
                displayText.setText(getString(R.string.create_password_4_8));
            }
        }
    }

    /**
     * Wired only to nextButton, which is shown in create mode. Lengths 4 to 8 are submitted,
     * longer input only flashes the dots, and shorter input is cleared: "123" is cleared, while
     * "1234" is submitted.
     */
    public void onEnterPressed() {
        int length = enteredPassword.length();
        if (length > 3) {
            if (length > 8) {
                Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
                passcodeDisplay.startAnimation(anim);
            } else {

                handlePasswordSubmit();
            }
        } else {
            enteredPassword = "";
            updatePasswordDisplay(false, false);
            if (!passwordSet) {
                displayText.setText(getString(R.string.create_password_4_8));
            }
        }
    }

    /**
     * Request code 1 with RESULT_OK records the captured photo. The first time, it also inserts a
     * "Camera" folder row with an empty filename, then adds a row with fileid photoName and
     * filename photoName.jpg. Any other result restarts this activity only while
     * DeviceInfo.themeChanged is set, and clears the flag first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (!lockedFilePaths.contains("Camera")) {
                ContentValues values = new ContentValues();
                values.put("fileid", System.currentTimeMillis() + "");
                values.put("filepath", "Camera");
                values.put("filename", "");
                values.put("thumbnailpath", "");
                values.put("type", "image");
                dbHelper.insertRow(values, "lockedfiles");
                lockedFilePaths.add("Camera");
            }
            ContentValues values = new ContentValues();
            values.put("fileid", photoName);
            values.put("filepath", "Camera");
            values.put("filename", photoName + ".jpg");
            values.put("thumbnailpath", "");
            values.put("type", "image");
            dbHelper.insertRow(values, "lockedfiles");
            Toast.makeText(LoginActivity.this, R.string.successfully_saved, Toast.LENGTH_SHORT).show();
        } else if (DeviceInfo.themeChanged) {
            DeviceInfo.themeChanged = false;
            Intent loginIntent = new Intent(LoginActivity.this, LoginActivity.class);
            startActivity(loginIntent);
            finish();
        }
    }

    /**
     * Goes to the launcher home and closes this screen, instead of returning to the previous
     * activity.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Rebuilds the keys with the new metrics; the buffer and the dots already shown stay as they
     * are.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setupKeypadLayout();
    }

    /**
     * Order matters: views and dbHelper are bound before anything reads them, and passwordSet and
     * the buttonImages changes are settled before setupKeypadLayout builds the keys.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyTheme(this, preferences);
        Logger.i("LoginActivity onCreate");
        setContentView(R.layout.login_activity);

        toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        configureActionBar(getSupportActionBar());
        setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.innorriors);

        keyContainer = findViewById(R.id.keyContainer);

        passcodeDisplay = findViewById(R.id.passcode_display);
        displayText = findViewById(R.id.txtDisplay);
        afterCreateText = findViewById(R.id.txtDisplayAfterCreatePin);
        afterCreateText.setVisibility(View.GONE);
        nextButton = findViewById(R.id.bottom_next_button);
        topbarLogo = findViewById(R.id.imgLogo_topbar);
        topbarLogo.setVisibility(View.GONE);

        logoImage = findViewById(R.id.imgLogo);
        adContainer = findViewById(R.id.adContainer);

        topLayout = findViewById(R.id.linear_top_layout);
        backgroundImage = findViewById(R.id.background_img);
        overlayView = findViewById(R.id.imageview_overlay);

        lockedFilePaths = new ArrayList<>();
        dbHelper = new DatabaseHelper(this);

        loadLockedFiles();
        // Replaces the default tracker with the stored one; when it refuses further attempts,
        // PasswordAttemptActivity is started and this screen is finished.
        attemptTracker = attemptTracker.loadAttempts(this);
        if (attemptTracker != null && !attemptTracker.canAttempt()) {
            startActivity(new Intent(this, PasswordAttemptActivity.class));
            finish();
        }
        // from=outside marks a launch that guards another app; its icon is loaded through the
        // app-icon: scheme, with the launcher icon as placeholder and fallback.
        if (getIntent().hasExtra("from") && getIntent().getStringExtra("from").equals("outside")) {
            isInternalLaunch = false;
            MyApplication.picasso.load("app-icon:" + getIntent().getStringExtra("packagename")).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(logoImage);
        } else {
            isInternalLaunch = true;
        }

        // Chooses the background: a user-picked image file, then a built-in image resource
        // accepted by ThemeUtils, otherwise no image or overlay.
        if (preferences.getInt("lock_screen_theme_type", -1) == ThemeUtils.LockScreenThemeType.USER_DEFINED.ordinal()) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.BLACK);

            }
            backgroundImage.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.VISIBLE);
            // The signature uses the file's lastModified time, so Glide reloads the image when the
            // file at the same path is replaced.
            Glide.with(this)
                    .load(new File(preferences.getString("lock_screen_theme_path", "")))
                    .signature(new StringSignature(String.valueOf(new File(preferences.getString("lock_screen_theme_path", "")).lastModified())))
                    .centerCrop()
                    .into(backgroundImage);
        } else if (preferences.getInt("lock_screen_theme_resource_id", -1) != -1 && ThemeUtils.isThemeImageId(preferences.getInt("lock_screen_theme_resource_id", -1))) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.BLACK);

            }
            backgroundImage.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(preferences.getInt("lock_screen_theme_resource_id", -1))
                    .centerCrop()
                    .into(backgroundImage);

        } else {
            backgroundImage.setVisibility(View.GONE);
            overlayView.setVisibility(View.GONE);
        }

        // Login mode turns key 10 into a camera key for internal launches and a quit key for
        // external ones; create mode always uses quit and shows nextButton for manual submit.
        if (hasStoredPassword()) {
            nextButton.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
            displayText.setVisibility(View.GONE);
            passwordSet = true;
            if (isInternalLaunch) {
                buttonImages[9] = R.drawable.login_camera_button;
            } else {
                buttonImages[9] = R.drawable.login_quit_button;
            }
            buttonImages[11] = R.drawable.backspace_button;
        } else {
            toolbar.setVisibility(View.GONE);
            displayText.setVisibility(View.VISIBLE);

            displayText.setText(getString(R.string.create_password_4_8));
            passwordSet = false;
            buttonImages[9] = R.drawable.login_quit_button;
            buttonImages[11] = R.drawable.backspace_button;
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEnterPressed();
                }
            });
        }

        // The buffer must be non-null before any key press, because KeypadListener and
        // updatePasswordDisplay read its length.
        enteredPassword = "";
        setupKeypadLayout();
        // The native ad appears only in login mode, at the screen width divided by 1.3. When it is
        // ready, the logo fades out and the ad fades in, and external launches show the guarded
        // app's icon in the toolbar.
        if (passwordSet) {
            int width = (int) (displayMetrics.widthPixels / 1.3f);

            AdUtils.showDefaultNativeAd(this, adContainer, width, new AdUtils.ViewReadyListener() {

                @Override
                public void onViewReady(View ad) {
                    AnimationUtilities.animateOut(logoImage, 100, new AnimationUtilities.AnimationEndListener() {
                        @Override
                        public void onAnimationEnd() {
                            logoImage.setVisibility(View.GONE);
                            adContainer.setVisibility(View.VISIBLE);
                            AnimationUtilities.animateIn(adContainer, 100);
                        }
                    });
                    if (!isInternalLaunch) {
                        topbarLogo.setVisibility(View.VISIBLE);
                        MyApplication.picasso.load("app-icon:" + getIntent().getStringExtra("packagename")).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(topbarLogo);
                    }
                }
            });
        }

        // Prepares the key and cipher once here; listening starts in onResume. Errors are only
        // logged, and success takes the same path as a correct PIN.
        if (preferences.getBoolean("finger_lock", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            fingerprintHelper = new FingerprintHandler(getSystemService(FingerprintManager.class), new FingerprintHandler.Listener() {
                @Override
                public void onSuccess() {
                    onLoginSuccess();
                }

                @Override
                public void onError(String msg) {
                    Logger.i("error :: " + msg);

                }
            });
            if (fingerprintHelper.isFingerprintAvailable()) {
                try {
                    generateFingerprintKey();
                    Cipher cipher = createCipher();
                    cryptoObject = new FingerprintManager.CryptoObject(cipher);
                } catch (Exception exception) {
                    //do nothing
                }
            }
        }

        // Dots scale from 0 to 1 when added and from 1 to 0 when removed, over 200 ms with no
        // start delay; errors while setting this up are ignored.
        try {
            Animator disappearing = ObjectAnimator.ofPropertyValuesHolder(
                    (Object) null,
                    PropertyValuesHolder.ofFloat("scaleX", 1, 0),
                    PropertyValuesHolder.ofFloat("scaleY", 1, 0));
            disappearing.setDuration(200);

            Animator appearing = ObjectAnimator.ofPropertyValuesHolder(
                    (Object) null,
                    PropertyValuesHolder.ofFloat("scaleX", 0, 1),
                    PropertyValuesHolder.ofFloat("scaleY", 0, 1));
            appearing.setDuration(200);

            LayoutTransition transition = new LayoutTransition();
            transition.setAnimator(LayoutTransition.APPEARING, appearing);
            transition.setAnimator(LayoutTransition.DISAPPEARING, disappearing);
            transition.setDuration(200);
            transition.setStartDelay(LayoutTransition.APPEARING, 0);
            transition.setStartDelay(LayoutTransition.CHANGE_APPEARING, 0);
            transition.setStartDelay(LayoutTransition.CHANGE_DISAPPEARING, 0);
            passcodeDisplay.setLayoutTransition(transition);
        } catch (Exception ex) {
//do nothing
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login_activity_menu, menu);
        // The switch-to-pattern item is visible only when the intent carries the fromPatternLock
        // extra.
        patternLockItem = menu.findItem(R.id.action_pattern_lock);
        patternLockItem.setIcon(R.drawable.ic_action_switch_pattern);
        if (getIntent().hasExtra("fromPatternLock")) {
            patternLockItem.setVisible(true);
        } else {
            patternLockItem.setVisible(false);

        }
        return true;
    }

    /**
     * The home icon opens rating, and the theme screen uses request code 0, whose return can
     * restart this activity through themeChanged. The pattern item loads the stored pattern into
     * LoginPatternActivity in compare mode, then finishes this screen right after starting it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                AppRater.rateApp(this);
                break;
            case R.id.action_theme:
                startActivityForResult(new Intent(this, ThemeSettingsActivity.class), 0);
                break;
            case R.id.action_forget_bin:
                recoverPassword();
                break;
            case R.id.action_about:
                startActivity(new Intent(LoginActivity.this, InfoActivity.class));
                break;
            case R.id.action_share:
                AppRater.shareApp(this, getString(R.string.share_app_msg));
                break;
            case R.id.action_pattern_lock:
                char[] pattern = FileOperations.loadPattern(this);
                Intent intent = new Intent(LockPatternActivity.ACTION_COMPARE_PATTERN, null, this, LoginPatternActivity.class);
                intent.putExtra(LockPatternActivity.EXTRA_PATTERN, pattern);
                startActivityForResult(intent, 2);
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                finish();
                break;
        }
        return true;
    }

    /**
     * Saves the tracker on every pause, so counts survive the process being killed, and stops
     * fingerprint listening while the screen is hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (attemptTracker != null) {
            attemptTracker.save(attemptTracker, this);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (preferences.getBoolean("finger_lock", false)) {
                fingerprintHelper.cancel();
            }
        }
    }

    /**
     * For request code 2908, the camera opens 500 ms after a grant. For 2909, a grant refreshes
     * the storage roots, navigates and finishes this screen. A denial clears the buffer and keeps
     * the screen open in login mode; in create mode it falls through to finish.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2908:
                // CAMERA is the last permission of each request
                if (grantResults.length > 0 && grantResults[grantResults.length - 1] == PackageManager.PERMISSION_GRANTED) {
                    Logger.i("Permission Granted");
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            launchCamera();
                        }
                    }, 500);
                } else {
                    Logger.i("Permission Denied");
                    Toast.makeText(this, "Permission required to use camera", Toast.LENGTH_SHORT).show();
                }
                break;
            case 2909:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.i("Permission Granted");
                    StorageUtils.refreshStorageRoots(this, preferences);
                    startActivity(!preferences.contains("recovery_mail") ? new Intent(
                            LoginActivity.this, RecoveryEmailActivity.class) : new Intent(
                            LoginActivity.this, GalleryMainActivity.class));
                } else {
                    Logger.i("Permission Denied");
                    Toast.makeText(this, R.string.without_this_permission_app_will_never_work, Toast.LENGTH_SHORT).show();
                    enteredPassword = "";
                    updatePasswordDisplay(false, false);
                    if (passwordSet) {
                        return;
                    }
                }
                finish();
                break;
            default:
                break;

        }
    }

    /**
     * Restarts fingerprint listening on each resume with the prepared cryptoObject, which onPause
     * cancels.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (preferences.getBoolean("finger_lock", false)) {
                fingerprintHelper.authenticate(cryptoObject);
            }
        }
    }

    /**
     * Maps each key's tag to an edit of enteredPassword, then syncs the dots. In login mode it
     * submits as soon as the entered length equals the stored PIN's length, so there is no OK key:
     * with stored "4821", the fourth digit triggers the comparison, and any four digits count as
     * an attempt.
     */
    class KeypadListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int tag = Integer.parseInt(v.getTag().toString());

            // tags 1-9 are digits, 10 is camera/quit, 11 is zero, 12 is backspace
            switch (tag) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    // The cap is 8 digits. At the cap, the dots fade in as feedback, and the
                    // return skips both the dot sync and the auto-submit.
                    if (enteredPassword.length() >= 8) {
                        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
                        passcodeDisplay.startAnimation(anim);
                        return;
                    } else {
                        enteredPassword = enteredPassword + tag;
                    }
                    break;
                // In login mode with an internal launch, this key opens the camera, asking for
                // permissions first if needed. In every other case it goes to the launcher home
                // and closes this screen.
                case 10:
                    Intent i;
                    if (passwordSet) {
                        if (isInternalLaunch) {
                            if (!requestCameraPermissions()) {
                                launchCamera();
                            }
                            // Leaves the switch without running the home intent below, so the
                            // screen stays open behind the camera.
                            break;
                        } else {
                            i = new Intent();
                        }
                    } else {
                        i = new Intent();
                    }
                    i.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                    break;
                case 11:
                    if (enteredPassword.length() >= 8) {
                        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
                        passcodeDisplay.startAnimation(anim);
                        return;
                    } else {
                        enteredPassword = enteredPassword + "0";
                    }
                    break;
                // Removes the last character if there is one; an empty buffer is left as it is,
                // and the sync then removes no dot.
                case 12:
                    if (passwordSet) {
                        if (enteredPassword.length() > 0) {
                            enteredPassword = enteredPassword.substring(0, enteredPassword.length() - 1);
                        }
                    } else {
                        if (enteredPassword.length() > 0) {
                            enteredPassword = enteredPassword.substring(0, enteredPassword.length() - 1);
                        }
                    }
                    break;
                default:
                    break;
            }

            // Runs after every handled key, including the quit key, so the dot count matches the
            // buffer.
            updatePasswordDisplay(false, false);
            if (passwordSet) {
                if (savedPassword.length() == enteredPassword.length()) {
                    handlePasswordSubmit();
                }
            }
        }
    }

}
