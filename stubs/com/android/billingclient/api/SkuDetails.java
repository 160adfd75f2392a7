// Stand-in for the Play Billing Library 2.x SkuDetails (not served here): the sku and its type.
package com.android.billingclient.api;

public class SkuDetails {
    final String sku;
    final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    @Override public String toString() {
        return "SkuDetails " + sku + " " + type;
    }
}
