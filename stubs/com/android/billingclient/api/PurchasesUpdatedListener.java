// Stand-in for the Play Billing Library 2.x PurchasesUpdatedListener (not served here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
