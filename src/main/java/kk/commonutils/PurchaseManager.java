package kk.commonutils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.widget.Toast;

import com.android.vending.billing.BillingService;

import java.util.ArrayList;

import inno.calculator.vault.R;

/**
 * The premium purchase (In-app Billing v3 flow) on the billing service. A purchase counts only
 * when the billing service lists the premium item as owned.
 */
public class PurchaseManager {

    public static final String SKU_PREMIUM = "premium";
    static final int REQUEST_CODE_PURCHASE = 10001;

    private final Activity activity;
    private final BillingService billingService;

    public PurchaseManager(Activity activity) {
        this.activity = activity;
        this.billingService = BillingService.bind(activity);
    }

    /** Whether the premium item is owned, as the billing service lists it. */
    public static boolean isPremiumPurchased(Context context) {
        Bundle owned = BillingService.bind(context).getPurchases(BillingService.API_VERSION,
                context.getPackageName(), BillingService.ITEM_TYPE_INAPP, null);
        if (owned.getInt(BillingService.RESPONSE_CODE) != BillingService.BILLING_RESPONSE_RESULT_OK) {
            return false;
        }
        ArrayList<String> items = owned.getStringArrayList(BillingService.INAPP_PURCHASE_ITEM_LIST);
        return items != null && items.contains(SKU_PREMIUM);
    }

    /** Starts the store's purchase screen for the premium item. */
    public void purchase() {
        Bundle buyIntentBundle = billingService.getBuyIntent(BillingService.API_VERSION,
                activity.getPackageName(), SKU_PREMIUM, BillingService.ITEM_TYPE_INAPP, "");
        int response = buyIntentBundle.getInt(BillingService.RESPONSE_CODE);
        PendingIntent buyIntent = buyIntentBundle.getParcelable(BillingService.BUY_INTENT);
        if (response == BillingService.BILLING_RESPONSE_RESULT_OK && buyIntent != null) {
            try {
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE_PURCHASE,
                        new Intent(), 0, 0, 0);
                return;
            } catch (IntentSender.SendIntentException e) {
                // falls through to the result below
            }
        }
        showResult();
    }

    /** Handles the purchase screen's result; answers whether the result was this manager's. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_PURCHASE) {
            return false;
        }
        showResult();
        return true;
    }

    private void showResult() {
        Toast.makeText(activity, isPremiumPurchased(activity) ? R.string.purchase_completed
                : R.string.purchase_not_completed, Toast.LENGTH_LONG).show();
    }
}
