// Stand-in for the Play Billing Library 2.x Purchase (not served here): the fields BillingManager
// reads. Only tests build one, to hand it to BillingClient.addPurchase.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    public interface PurchaseState {
        int PURCHASED = 1;
    }

    private final String sku;
    private final String purchaseToken;
    private final String developerPayload;
    private final String packageName;
    private final int purchaseState;
    private final boolean acknowledged;

    /**
     * Takes the fields directly, unlike the library's Purchase, which is built from the order's
     * JSON and its signature.
     */
    public Purchase(String sku, String purchaseToken, String developerPayload, String packageName,
                    int purchaseState, boolean acknowledged) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.developerPayload = developerPayload;
        this.packageName = packageName;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    @Override public String toString() {
        return "Purchase " + sku + " " + packageName + " state=" + purchaseState + " ack=" + acknowledged;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
