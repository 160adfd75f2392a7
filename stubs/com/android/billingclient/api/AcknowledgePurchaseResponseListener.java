// Stand-in for the Play Billing Library 2.x AcknowledgePurchaseResponseListener (not served here).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
