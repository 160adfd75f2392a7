/*
 * Wraps the Play billing client for one-time in-app products. connect() builds the client,
 * registers the purchase-update callback and reports setup through onBillingReady; the purchase
 * methods look up the product details and then open the purchase screen; restorePurchases replays
 * what the user already owns. A purchase that is owned but not yet acknowledged is acknowledged,
 * or consumed for donations, and the success callback applies it. A purchase that is already
 * acknowledged is applied only after its developer payload passes PurchaseTokens.verifyToken.
 * processPurchase writes the result into the ProductStore and fires the matching listener event.
 * connect must run first, because the other public entry points do nothing while billingClient is
 * null.
 */
package fr.torralio.android.crosswords.billing;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import fr.torralio.android.common.ObjectUtils;
import fr.torralio.android.common.StringUtils;
import fr.torralio.android.crosswords.VersionFlags;
import fr.torralio.android.crosswords.cache.GridCacheProvider;
import fr.torralio.android.crosswords.cache.ProductStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Billing implementation
 */
public class BillingManager {
    /**
     * Stays null until connect() runs. restorePurchases, launchBillingFlow and acknowledgePurchase
     * all return early while it is null.
     */
    private BillingClient billingClient;
    private BillingListener listener;
    private Activity activity;

    /** Billing event listener */
    public interface BillingListener {
        /**
         * restored is true only when restorePurchases replays an already acknowledged purchase. A
         * purchase that gets acknowledged or consumed during a restore still reports false.
         */
        void onNoAdsChanged(boolean restored);
        /**
         * tier comes from parseDonationTier on the product id, so "...donation3" reports 3.
         */
        void onDonationChanged(boolean restored, int tier);
        void onGameUnlocked(boolean restored, int gameId);
        /**
         * ok is true only when the setup result code is OK. Any other code reports false with no
         * retry.
         */
        void onBillingReady(boolean ok);
        void onError(String error);
    }

    public BillingManager(Activity activity, BillingListener listener){
        this.listener = listener;
        this.activity = activity;
    }

    /**
     * Re-send event listener of all purchased products.
     */
    public void restorePurchases(){
        // Nothing is restored, and no error is reported, before connect().
        if(billingClient == null){return;}

        try{
            // Synchronous query of the owned one-time (INAPP) purchases, so it returns without a
            // callback.
            Purchase.PurchasesResult p_r = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            List<Purchase> purchases = p_r.getPurchasesList();

            Log.d("TEST_BIL", "restoreTransactions " + p_r.getResponseCode() + " " + purchases);

            // When the code is not OK, or the list is null, only onError fires and no purchase is
            // applied.
            if(p_r.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null){
                for(Purchase purchase: purchases){
                    // Already acknowledged purchases are applied with is_restore and verify both
                    // true. Unacknowledged ones are acknowledged only in the PURCHASED state, so
                    // pending purchases are left until a later update.
                    if(purchase.isAcknowledged()){
                        processPurchase(purchase, true, true);
                    }
                    else {
                        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                            acknowledgePurchase(purchase);
                        }
                    }
                }
            } else {
                listener.onError("Billing error " + p_r.getResponseCode());
            }
        } catch(Throwable e){
            // Any failure, including one from the billing library, is reported by its message,
            // which may be null.
            listener.onError(e.getMessage());
        }
    }

    /**
     * Connect to the billing service.
     */
    public void connect(){
        Log.d("TEST_BIL", "setup ");

        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        // The billing library requires this before build(). It lets pending purchases arrive
        // through onPurchasesUpdated.
        builder.enablePendingPurchases();
        builder.setListener(new PurchasesUpdatedListener() {
            @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                Log.d("TEST_BIL", "onPurchasesUpdated " + result.getResponseCode() + " " + ((purchases == null) ? "null" : Arrays.toString(purchases.toArray())));

                // Cancelled or failed results are only logged; the listener hears nothing.
                if(result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for(Purchase purchase: purchases) {
                        if(purchase.isAcknowledged()){
                            // Same branching as restorePurchases, but with is_restore false
                            // because these come from a live purchase flow.
                            processPurchase(purchase, false, true);
                        } else {
                            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                                acknowledgePurchase(purchase);
                            }
                        }
                    }
                }
            }
        });
        billingClient = builder.build();

        // Connection setup is asynchronous, so callers must wait for onBillingReady before relying
        // on queries.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                Log.d("TEST_BIL", "onBillingSetupFinished " + result.getResponseCode());

                if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("TEST_BIL", "onBillingSetupFinished OK");
                    listener.onBillingReady(true);
                }
                else{
                    listener.onBillingReady(false);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged. Nothing here reconnects or clears billingClient.
                Log.d("TEST_BIL", "onBillingServiceDisconnected ");
            }
        });
    }

    /** Checks a purchase and applies the purchased product to the store. */
    private void processPurchase(Purchase purchase, boolean is_restore, boolean verify){
        // A null purchase is ignored.
        if(purchase == null){return;}

        String productId = StringUtils.nullToEmpty(purchase.getSku());
        Log.d("TEST_BIL", "onItemStateChanged: " + productId + " " + purchase.getPurchaseState() + " " + purchase.getDeveloperPayload() + " rst=" + is_restore);

        // Acknowledge and consume callbacks pass verify=false. Purchases that arrive already
        // acknowledged must carry a payload that verifyToken accepts, otherwise nothing is
        // applied.
        if(verify){
            if(!PurchaseTokens.verifyToken(purchase.getDeveloperPayload())) {
                Log.d("TEST_BIL", "=> BAD PL");
                return;
            }
        }

        // The purchase must belong to the package that contains VersionFlags. Any other package
        // name is rejected.
        if(!ObjectUtils.equal(purchase.getPackageName(), VersionFlags.class.getPackage().getName())) {
            Log.d("TEST_BIL", "=> BAD PK  " + purchase.getPackageName() + " " + VersionFlags.class.getPackage().getName());
            return;
        }

        ProductStore store = GridCacheProvider.getWordListCache(activity);

        // No-ads is written and reported only when it is not already set, so repeated restores
        // fire no event.
        if(NO_ADS.equals(productId)){
            Log.d("TEST_BIL", "no ads " + store.isNoAds());

            if(!store.isNoAds()){
                store.setNoAds(true);
                listener.onNoAdsChanged(is_restore);
            }
        }
        else if(productId.startsWith(SKU_DONATION_PREFIX)){
            // Donations have no already-donated check. Each consumed donation saves the flag and
            // fires an event.
            store.setDonated(true);
            listener.onDonationChanged(is_restore, parseDonationTier(productId));
        }
        else {
            // Every other id is treated as a game product. parseGameId returns 0 when the id does
            // not fit that format.
            int gid = parseGameId(productId);

            if(gid == 0){
                Log.w("ACME_CW", "Invalid product ID "+ productId);
            }
            else if(!store.isGamePurchased(gid)) {
                // A game fires onGameUnlocked only the first time. setGamePurchased also saves the
                // store and refreshes the grid.
                store.setGamePurchased(gid, true);
                listener.onGameUnlocked(is_restore, gid);
            }
        }
    }

    /**
     * buildGameProductId and parseGameId are inverses over this prefix: game 12 becomes
     * prefix+"12", which parses back to 12.
     */
    final static String SKU_GF_PREFIX = "fr.torralio.android.crosswords.product.gf";

    /** Builds a game product identifier */
    public static String buildGameProductId(int gameId){
        return SKU_GF_PREFIX + gameId;
    }

    /** Parses a game product identifier */
    public static int parseGameId(String sku){
        try {
            if(sku != null && sku.startsWith(SKU_GF_PREFIX)) {
                return Integer.parseInt(sku.substring(SKU_GF_PREFIX.length()));
            }
            else {
                return 0;
            }
        }
        catch(Exception e){
            Log.d("ACME_CW", "gdid4pid", e);
            return 0;
        }
    }

    /**
     * Start purchase of a game.
     */
    public void purchaseGame(int gameId) {
        String pid = buildGameProductId(gameId);
        launchBillingFlow(pid);
    }

    /**
     * Donation ids are this prefix followed by the tier, as built by purchaseDonation.
     */
    final static String NO_ADS = "fr.torralio.android.crosswords.product.noad";
    final static String SKU_DONATION_PREFIX = "fr.torralio.android.crosswords.product.donation";

    /**
     * Reads only the last character, as a digit: prefix+"3" gives '3' - '0' = 3. A null or empty
     * id throws and yields 0.
     */
    public static int parseDonationTier(final String productId){
        try {
            return productId.charAt(productId.length() - 1) - '0';
        } catch(Exception e){
            Log.d("ACME_CW", "gdtid4pid", e);
            return 0;
        }
    }

    /**
     * Purchase happens in two asynchronous steps: first a details query for the id, then the
     * purchase screen from its callback.
     */
    private void launchBillingFlow(String productId) {
        if(billingClient == null) return;

        try {
            List<String> ids = new ArrayList<>();
            ids.add(productId);

            SkuDetailsParams.Builder p_b = SkuDetailsParams.newBuilder();
            p_b.setSkusList(ids);
            p_b.setType(BillingClient.SkuType.INAPP);

            // The flow starts only for an OK result with at least one detail. Otherwise it ends
            // silently apart from the log.
            billingClient.querySkuDetailsAsync(p_b.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetails) {

                    Log.d("TEST_BIL", "onSkuDetailsResponse " + result.getResponseCode() + " " + ((skuDetails != null && !skuDetails.isEmpty()) ? skuDetails.get(0).toString() : "null"));

                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                            skuDetails != null && !skuDetails.isEmpty()) {

                        BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
                        // Only one id was requested, so the first entry is that product.
                        flowBuilder.setSkuDetails(skuDetails.get(0));

                        BillingFlowParams flowParams = flowBuilder.build();

                        // Only the launch result is logged. The purchase outcome arrives later in
                        // the PurchasesUpdatedListener set up in connect().
                        BillingResult responseCode = billingClient.launchBillingFlow(activity, flowParams);
                        Log.d("TEST_BIL", "launchBillingFlow " + responseCode.getResponseCode() + " " + responseCode.getDebugMessage());
                    }
                }
            });
        } catch (Throwable e) {
            // Catches only failures raised while building or sending the query, not those inside
            // the callback.
            listener.onError(e.getMessage());
        }
    }

    /**
     * On success, the purchase is applied with is_restore=false and verify=false. A failure is
     * only logged, and the purchase remains unacknowledged for the next restore or update.
     */
    private void acknowledgePurchase(Purchase purchase){
        Log.d("TEST_BIL", "onPurchased " + purchase.toString() + " " + (billingClient == null));

        if(billingClient == null) {return;}
        final String sku = StringUtils.nullToEmpty(purchase.getSku());

        // Donation products are consumed so they can be bought again. Every other product is
        // acknowledged as a one-time purchase.
        if(sku.startsWith(SKU_DONATION_PREFIX)) { // consumable
            ConsumeParams.Builder builder = ConsumeParams.newBuilder();
            builder.setPurchaseToken(purchase.getPurchaseToken());
            // Attaches a fresh token built by PurchaseTokens.generateToken, which verifyToken
            // accepts.
            builder.setDeveloperPayload(PurchaseTokens.generateToken());
            ConsumeParams params = builder.build();

            billingClient.consumeAsync(params, new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult result, String token) {
                    Log.d("TEST_BIL", "onConsumeResponse " + result.getResponseCode() + " " + result.getDebugMessage());

                    if(result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        processPurchase(purchase, false, false);
                    }
                }
            });
        }
        else{
            AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
            builder.setPurchaseToken(purchase.getPurchaseToken());
            builder.setDeveloperPayload(PurchaseTokens.generateToken());
            AcknowledgePurchaseParams params = builder.build();

            billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult bir) {
                    Log.d("TEST_BIL", "onAcknowledgePurchaseResponse " + bir.getResponseCode() + " " + bir.getDebugMessage());

                    if(bir.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        processPurchase(purchase, false, false);
                    }
                }
            });
        }
    }

    /**
     * Start purchase of no-ads option.
     */
    public void purchaseNoAds(){
        // Opens the purchase flow for the no-ads product.
        launchBillingFlow(NO_ADS);
    }

    /**
     * tier is appended as text, so tier 3 requests prefix+"3".
     */
    public void purchaseDonation(int tier){
        launchBillingFlow(SKU_DONATION_PREFIX + tier);
    }
}
