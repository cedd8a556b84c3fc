package com.android.vending.billing;

/** Test-only access to the billing stand-in: marks an item as bought in the store. */
public class BillingTestAccess {

    public static void setOwned(String sku, boolean owned) {
        synchronized (BillingService.ownedItems) {
            if (owned) {
                BillingService.ownedItems.add(sku);
            } else {
                BillingService.ownedItems.remove(sku);
            }
        }
    }
}
