/*
 * Checks PurchaseManager and AdUtils when the store has no sale to make and the ad network returns
 * no ads. BillingTestAccess edits the billing owned-items set directly, and tearDown removes the
 * premium SKU so no test sees another's purchase. With nothing owned, a purchase ends with the
 * not-completed toast and no license. Once the SKU is owned, DeviceInfo reports "Success" and
 * purchase shows the completed toast. The ad helpers must hide the banner, report no interstitial,
 * and never add views or call back.
 */
package kk.commonutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import com.android.vending.billing.BillingTestAccess;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import inno.calculator.vault.R;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    @After
    public void tearDown() {
        // The owned set is static and outlives each test, so it is reset here.
        BillingTestAccess.setOwned(PurchaseManager.SKU_PREMIUM, false);
    }

    @Test
    public void purchaseOnTheStandInEndsUnpaid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseManager manager = new PurchaseManager(activity);
        manager.purchase();

        assertEquals(activity.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(PurchaseManager.isPremiumPurchased(activity));
        assertNotEquals("Success", DeviceInfo.getLicenseStatus(activity));
        // only its own request code is its result
        assertFalse(manager.onActivityResult(203, Activity.RESULT_OK, null));
        // The purchase code is handled, but with null data the license still does not become
        // "Success".
        assertTrue(manager.onActivityResult(PurchaseManager.REQUEST_CODE_PURCHASE, Activity.RESULT_OK, null));
        assertNotEquals("Success", DeviceInfo.getLicenseStatus(activity));
    }

    @Test
    public void ownedItemInTheStoreCountsAsPurchased() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingTestAccess.setOwned(PurchaseManager.SKU_PREMIUM, true);
        // The license status follows the owned set, with no purchase call needed.
        assertEquals("Success", DeviceInfo.getLicenseStatus(activity));
        new PurchaseManager(activity).purchase();
        assertEquals(activity.getString(R.string.purchase_completed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void standInAdNetworkHasNoAd() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdView adView = new AdView(activity);
        AdUtils.loadBannerAd(adView, activity);
        assertEquals(android.view.View.GONE, adView.getVisibility());
        AdUtils.loadInterstitial(activity);
        assertFalse(AdUtils.isInterstitialLoaded());
        // Returns false even with the third argument true, because no interstitial was loaded.
        assertFalse(AdUtils.showInterstitialIfDue(activity, activity.getPreferences(0), true));
        final boolean[] handedOn = {false};
        FrameLayout container = new FrameLayout(activity);
        AdUtils.showNativeAd(activity, container, 300, 0, v -> handedOn[0] = true);
        AdUtils.showDefaultNativeAd(activity, container, 300, v -> handedOn[0] = true);
        // Neither native-ad helper called its callback or added a view to the container.
        assertFalse(handedOn[0]);
        assertEquals(0, container.getChildCount());
    }
}
