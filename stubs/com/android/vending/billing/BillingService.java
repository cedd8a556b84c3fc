// Stand-in for Google Play's in-app billing service (com.android.vending.billing.IInAppBillingService,
// In-app Billing v3), which only the Play Store provides. It has no store to pay in: every purchase
// request ends cancelled, and it lists no owned item, so the app stays unpaid.
package com.android.vending.billing;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class BillingService {

    public static final int API_VERSION = 3;
    public static final String ITEM_TYPE_INAPP = "inapp";

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /** Items the store lists as bought. Nothing in the app adds to it; only tests in this package can. */
    static final Set<String> ownedItems = new LinkedHashSet<>();

    private static final BillingService INSTANCE = new BillingService();

    private BillingService() {
    }

    /** The billing service, as bound by the app. */
    public static BillingService bind(Context context) {
        return INSTANCE;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Asks for the store's purchase screen for the item. The stand-in has none: the request
     * answers USER_CANCELED (or ITEM_ALREADY_OWNED for an owned item) and carries no BUY_INTENT.
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        synchronized (ownedItems) {
            bundle.putInt(RESPONSE_CODE, ownedItems.contains(sku)
                    ? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED : BILLING_RESPONSE_RESULT_USER_CANCELED);
        }
        return bundle;
    }

    /** The items the user owns (product ids). */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        synchronized (ownedItems) {
            bundle.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, new ArrayList<>(ownedItems));
        }
        return bundle;
    }
}
