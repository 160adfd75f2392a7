// Stand-in for the Play Billing Library 2.x ConsumeResponseListener (not served here).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
