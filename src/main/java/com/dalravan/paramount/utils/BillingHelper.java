/*
 * Wraps a BillingClient for subscriptions and in-app products and reports to a BillingListener.
 * The constructor starts the connection; on success the listener's queryInventory runs, and the
 * owned subscriptions are fetched and delivered as a purchase update. queryInventory caches each
 * product's details by id and launchPurchaseFlow reuses them, querying first when they are
 * missing. deliverPurchases records each owned product's purchase token, so a later subscription
 * change can name the purchase it replaces; both maps are written only on the main thread.
 */
package com.dalravan.paramount.utils;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Play Billing (billing library 4.0.0) for the paywall. It connects on creation; once connected it
 * asks the listener to query its inventory and hands it the subscriptions already owned. Purchases
 * and purchase failures arrive through the same listener, always on the main thread.
 */
public class BillingHelper implements PurchasesUpdatedListener {
    private static final String TAG = BillingHelper.class.getSimpleName();

    public interface BillingListener {
        /** Billing is connected: the products' details can be queried now. */
        void queryInventory();

        /** Purchases owned, or just made. */
        void onPurchasesUpdated(List<Purchase> purchases);

        /** A purchase could not be made; the billing response code. */
        void onPurchaseError(int responseCode);
    }

    /** Answer of {@link #queryInventory}: the billing response code and the products found. */
    public interface InventoryCallback {
        void onInventoryResult(int responseCode, List<SkuDetails> skuDetailsList);
    }

    /**
     * The step to run once a product's details are known, so that withSkuDetails treats cached and
     * freshly queried details the same way.
     */
    private interface SkuDetailsAction {
        void run(SkuDetails skuDetails);
    }

    /**
     * Used to show the purchase screen and to post listener calls to the main thread.
     */
    private final Activity activity;
    private final BillingListener listener;
    private final BillingClient billingClient;
    /** Details of the products queried so far, by product id: a purchase flow needs them. */
    private final Map<String, SkuDetails> skuDetailsById = new HashMap<>();
    /** Purchase token of the products owned, by product id: replacing a subscription needs it. */
    private final Map<String, String> purchaseTokenBySku = new HashMap<>();

    public BillingHelper(Activity activity, BillingListener listener) {
        this.activity = activity;
        this.listener = listener;
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // A failed setup or a disconnect is only logged; isReady lets callers check the connection
        // before buying.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // queryInventory is posted before queryPurchases starts, so the listener is
                    // asked to load products before owned purchases can reach it.
                    activity.runOnUiThread(listener::queryInventory);
                    queryPurchases();
                } else {
                    Log.w(TAG, "Billing setup failed: " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "Billing service disconnected");
            }
        });
    }

    public boolean isReady() {
        return billingClient.isReady();
    }

    /** The subscriptions already owned go to the listener as a purchase update. */
    private void queryPurchases() {
        // Only SUBS are queried: in-app products already owned are not reported at startup.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                deliverPurchases(purchases);
            } else {
                Log.w(TAG, "Query purchases failed: " + billingResult.getResponseCode());
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // Any other code, including a user cancelling the purchase, goes to onPurchaseError.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            deliverPurchases(purchases);
        } else {
            activity.runOnUiThread(() -> listener.onPurchaseError(responseCode));
        }
    }

    private void deliverPurchases(List<Purchase> purchases) {
        // A null list becomes empty, so an OK answer with no purchases still reaches
        // onPurchasesUpdated with a list.
        List<Purchase> list = purchases != null ? purchases : Collections.emptyList();
        activity.runOnUiThread(() -> {
            for (Purchase purchase : list) {
                // A purchase can cover several products, each mapped to the same token; a newer
                // purchase of the same id overwrites the older token.
                for (String sku : purchase.getSkus()) {
                    purchaseTokenBySku.put(sku, purchase.getPurchaseToken());
                }
            }
            // The tokens are stored before the listener runs, so a subscription change started
            // from this callback already finds them.
            listener.onPurchasesUpdated(list);
        });
    }

    /** Buys productId. */
    public void launchPurchaseFlow(String productId, String type) {
        launchPurchaseFlow(productId, null, type);
    }

    /** Buys productId in place of the owned oldSkus (a subscription change); none owned: a plain purchase. */
    public void launchPurchaseFlow(String productId, List<String> oldSkus, String type) {
        // The flow runs on whichever thread runs the action: the caller's thread when the details
        // are cached, the main thread after a query.
        withSkuDetails(productId, type, skuDetails -> {
            BillingFlowParams.Builder params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
            String oldPurchaseToken = null;
            if (oldSkus != null) {
                for (String oldSku : oldSkus) {
                    // The first owned old product other than productId supplies the token; for
                    // oldSkus [monthly, yearly] when buying yearly with monthly owned, monthly's
                    // token is used, and with no token found the purchase is a plain one.
                    if (oldPurchaseToken == null && !oldSku.equals(productId)) {
                        oldPurchaseToken = purchaseTokenBySku.get(oldSku);
                    }
                }
            }
            if (oldPurchaseToken != null) {
                params.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        .setOldSkuPurchaseToken(oldPurchaseToken)
                        .build());
            }
            BillingResult result = billingClient.launchBillingFlow(activity, params.build());
            // A flow that does not start is reported with its code; the result of a started
            // purchase arrives later through onPurchasesUpdated.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                listener.onPurchaseError(result.getResponseCode());
            }
        });
    }

    /** Runs action with the product's details, querying them first when not known yet. */
    private void withSkuDetails(String productId, String type, SkuDetailsAction action) {
        // Cached details skip the query; the cache is filled only by queryInventory.
        SkuDetails known = skuDetailsById.get(productId);
        if (known != null) {
            action.run(known);
            return;
        }
        List<String> ids = new ArrayList<>();
        ids.add(productId);
        queryInventory(type, ids, (responseCode, skuDetailsList) -> {
            // Reads the cache, which queryInventory fills before calling back, rather than the
            // returned list.
            SkuDetails skuDetails = skuDetailsById.get(productId);
            if (responseCode == BillingClient.BillingResponseCode.OK && skuDetails != null) {
                action.run(skuDetails);
            } else {
                // An OK answer that lacks the product is reported as ITEM_UNAVAILABLE, so the
                // listener never receives OK as an error code.
                listener.onPurchaseError(responseCode != BillingClient.BillingResponseCode.OK
                        ? responseCode : BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
            }
        });
    }

    /** Details of the products ids of the given type ("subs" or "inapp"), answered on the main thread. */
    public void queryInventory(String type, List<String> ids, InventoryCallback callback) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(ids).setType(type).build();
        billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
            // A null list becomes empty, so the callback always gets a list and an error code can
            // come with no details.
            List<SkuDetails> list = skuDetailsList != null ? skuDetailsList : Collections.emptyList();
            activity.runOnUiThread(() -> {
                for (SkuDetails skuDetails : list) {
                    // Later queries overwrite earlier details of the same product id.
                    skuDetailsById.put(skuDetails.getSku(), skuDetails);
                }
                callback.onInventoryResult(billingResult.getResponseCode(), list);
            });
        });
    }

    /** Ends the connection to the billing service. */
    public void release() {
        // The client can't be reused after endConnection; a new BillingHelper is needed to connect
        // again.
        billingClient.endConnection();
    }
}
