package kk.image.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import kk.commonutils.DeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {

    @Test
    public void vaultRootOfAFileSavedInAppDataDirLeadsBackToIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceInfo.initFolders();
        File saved = new File(DeviceInfo.appDataDir, "1700000000000");
        assertTrue(saved.createNewFile());
        String root = MediaScanner.findVaultRoot(saved.getName(), context);
        assertEquals(saved.getPath(), root + "/.innocalvault/" + saved.getName());
        assertEquals(root, MediaScanner.getStorageRootFor(root + "/DCIM/a.jpg", context));
    }
}
