// Stand-in for the Play Billing Library 2.x BillingClient (not served here). It answers unpaid:
// it connects, owns no purchase, and a purchase flow ends without one (USER_CANCELED). Only a
// test's own call to addPurchase() makes it own a purchase, which it then reports.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class BillingClient {
    public interface SkuType {
        String INAPP = "inapp";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    /** Purchases owned, per application; empty unless a test calls addPurchase. */
    private static final Map<Context, List<Purchase>> owned = new WeakHashMap<>();

    private final List<Purchase> purchases;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.purchases = ownedBy(context);
        this.listener = listener;
    }

    private static synchronized List<Purchase> ownedBy(Context context) {
        Context app = context.getApplicationContext();
        List<Purchase> list = owned.get(app);
        if (list == null) {
            list = new ArrayList<>();
            owned.put(app, list);
        }
        return list;
    }

    /**
     * Test hook, for tests only: the application owns the purchase, as if bought. It is listed by
     * queryPurchases, and a purchase flow for its sku ends with it.
     */
    public static void addPurchase(Context context, Purchase purchase) {
        ownedBy(context).add(purchase);
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds with no checks, unlike the library, whose build() throws when
         * enablePendingPurchases() was not called or no listener was set.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    /**
     * Always reports OK on the main thread and never calls onBillingServiceDisconnected, unlike
     * the library, whose setup can fail.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(new Runnable() {
            @Override public void run() {
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    /**
     * skuType is ignored, so every owned purchase is returned, unlike the library, which lists
     * only purchases of that type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponseCode.OK, new ArrayList<>(purchases));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<>();
        // A detail is made for every sku asked for, with no price, unlike the library, which
        // returns only skus set up for the app.
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku, params.type));
        }
        main.post(new Runnable() {
            @Override public void run() {
                detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
            }
        });
    }

    /** The flow ends with the owned purchase of the sku if a test added one, else cancelled. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen opens, unlike the library.
        final Purchase bought = find(params.skuDetails.sku, null);
        main.post(new Runnable() {
            @Override public void run() {
                if (bought != null) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(bought));
                } else {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "no purchase made"), null);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        Purchase p = find(null, params.purchaseToken);
        if (p != null) {
            purchases.set(purchases.indexOf(p), new Purchase(p.getSku(), p.getPurchaseToken(), params.developerPayload,
                    p.getPackageName(), p.getPurchaseState(), true));
        }
        final BillingResult result = result(p);
        main.post(new Runnable() {
            @Override public void run() {
                ackListener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        Purchase p = find(null, params.purchaseToken);
        purchases.remove(p);
        final BillingResult result = result(p);
        main.post(new Runnable() {
            @Override public void run() {
                consumeListener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    private static BillingResult result(Purchase p) {
        return p != null ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "not owned");
    }

    private Purchase find(String sku, String token) {
        for (Purchase p : purchases) {
            if ((sku != null && sku.equals(p.getSku())) || (token != null && token.equals(p.getPurchaseToken()))) {
                return p;
            }
        }
        return null;
    }
}
