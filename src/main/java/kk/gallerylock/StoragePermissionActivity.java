/*
 * Adds SD card access handling to BaseActivity. The two check methods tell a caller whether a path
 * lies under the stored SD card test root while external permission is missing, and prompt the
 * user when it is. onActivityResult takes the document tree the user picks: if its root path
 * equals the stored root, the read/write grant is persisted and saved in preferences. Any other
 * pick, or a cancel, offers to reopen the picker with the same request code 42, so the loop
 * repeats until the pick matches or the user cancels.
 */
package kk.gallerylock;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.orhanobut.logger.Logger;

import common.dialog.DialogHelper;

import inno.calculator.vault.R;

import kk.commonutils.DeviceUtils;
import kk.commonutils.StoragePreferences;
import kk.commonutils.StorageUtils;
import kk.commonutils.UriPathUtils;
import kk.image.utils.MediaScanner;

public class StoragePermissionActivity extends BaseActivity {
    
    /**
     * Returns true when the caller should stop, after showing a message on KitKat or the SD access
     * dialog on later versions. Returns false when no test root is stored, the path's vault root
     * lies elsewhere, or permission is already held.
     */
    public boolean requiresSdCardPermission(String path){
        if(StoragePreferences.hasStorageTestRoot()){
            String rootFolder = MediaScanner.findVaultRoot(path, this);
            Logger.i("rootFolder :: " + rootFolder);
            if(rootFolder.startsWith(StoragePreferences.getStorageTestRoot()) && !StoragePreferences.hasExternalStoragePermission()){
                if(DeviceUtils.isKitKat()){
                    DialogHelper.showMessageDialog(StoragePermissionActivity.this, getString(R.string.Info), getString(R.string.kitkat_external_memory_msg), getString(R.string.Ok));
                }else{
                    // Cleared before the access dialog, since its picker leaves this screen.
                    lockOnResume = false;
                    StorageUtils.showSdCardAccessDialog(this);
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same check as requiresSdCardPermission, but for a Uri string, with the root found through
     * getStorageRootFor instead of findVaultRoot.
     */
    public boolean uriRequiresSdCardPermission(String uriPath){
        if(StoragePreferences.hasStorageTestRoot()){
            String rootFolder = MediaScanner.getStorageRootFor(uriPath, this);
            if(rootFolder.startsWith(StoragePreferences.getStorageTestRoot()) && !StoragePreferences.hasExternalStoragePermission()){
                if(DeviceUtils.isKitKat()){
                    DialogHelper.showMessageDialog(StoragePermissionActivity.this, getString(R.string.Info), getString(R.string.kitkat_external_memory_msg), getString(R.string.Ok));
                }else{
                    lockOnResume = false;
                    StorageUtils.showSdCardAccessDialog(this);
                }
                return true;
            }
        }
        return false;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 42: result of the SD card document tree picker
        if(requestCode == 42 && resultCode == RESULT_OK) {
            // The picked tree's root path must equal the stored SD root exactly for access to be
            // granted.
            Uri uri = data.getData();
            String storageRootPath = UriPathUtils.getRootPath(uri);

            if(StoragePreferences.getStorageTestRoot().equals(storageRootPath)){
                grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A persistable grant keeps read and write access to the tree across device
                // restarts.
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The Uri string and the granted flag are written in two separate synchronous
                // commits.
                preferences.edit().putString("storage_test_external_uri", uri.toString()).commit();
                preferences.edit().putBoolean("storage_test_external_storage_permission", true).commit();
            }else{
                DialogHelper.showConfirmDialog(StoragePermissionActivity.this, getString(R.string.Info), getString(R.string.please_select_only_sdcard), getString(R.string.continue_txt), getString(R.string.cancel), new DialogHelper.OnPositiveClickListener() {
                    @Override
                    public void onClick() {
                        lockOnResume = false;
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        startActivityForResult(intent, 42);
                    }
                });
            }
        }else if(requestCode == 42){
            DialogHelper.showConfirmDialog(StoragePermissionActivity.this, getString(R.string.Info), getString(R.string.must_select_only_sdcard), getString(R.string.continue_txt), getString(R.string.cancel), new DialogHelper.OnPositiveClickListener() {
                @Override
                public void onClick() {
                    lockOnResume = false;
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    startActivityForResult(intent, 42);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
