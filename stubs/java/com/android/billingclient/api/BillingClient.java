// Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing). There is no Play
// Store here, so it answers as for a user who has paid nothing: it connects, lists the products of its
// catalog, lists no purchases, and every purchase flow ends unpaid (BILLING_UNAVAILABLE; ITEM_ALREADY_OWNED
// for a product owned). The catalog and the owned purchases start empty; only a test's own call to
// addProduct / addPurchase fills them, and only answerNextFlow makes a purchase flow end otherwise. Callbacks arrive on the main thread, as from the real client.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    private static final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
    private static final Map<Purchase, String> owned = new LinkedHashMap<>();
    private static BillingResult nextFlow;
    private static Purchase nextPayment;

    /** Test control: puts a product (Play's product JSON: productId, type, prices) into the catalog. */
    public static void addProduct(String productDetailsJson) throws JSONException {
        ProductDetails details = new ProductDetails(productDetailsJson);
        catalog.put(details.getProductId(), details);
    }

    /** Test control: the account now owns this purchase of the given product type ("subs" or "inapp"). */
    public static void addPurchase(String productType, Purchase purchase) {
        owned.put(purchase, productType);
    }

    /**
     * Test control: the next purchase flow ends with this response code, as the user leaves Play's sheet
     * (0 = paid: the account then owns the purchase given, which is handed back; 1 = cancelled).
     */
    public static void answerNextFlow(int responseCode, Purchase purchase) {
        nextFlow = result(responseCode, "answered by the test");
        nextPayment = purchase;
    }

    /** Test control: empties the catalog and the owned purchases. */
    public static void clearStore() {
        catalog.clear();
        owned.clear();
        nextFlow = null;
        nextPayment = null;
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(result(0, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public BillingResult isFeatureSupported(String feature) {
        return result(0, "");
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener l) {
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ProductDetails details = catalog.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        main.post(() -> l.onProductDetailsResponse(result(0, ""), found));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener l) {
        main.post(() -> l.onSkuDetailsResponse(result(-2, "SkuDetails are not served; query ProductDetails"), null));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        queryPurchasesAsync(params.productType, l);
    }

    public void queryPurchasesAsync(String productType, final PurchasesResponseListener l) {
        final List<Purchase> found = new ArrayList<>();
        for (Map.Entry<Purchase, String> entry : owned.entrySet()) {
            if (entry.getValue().equals(productType)) {
                found.add(entry.getKey());
            }
        }
        main.post(() -> l.onQueryPurchasesResponse(result(0, ""), found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.skuDetails != null ? params.skuDetails.getSku()
                : params.productDetailsParams.get(0).productDetails.getProductId();
        BillingResult flowResult = result(3, "No Play Store here: no payment is taken");
        for (Purchase purchase : owned.keySet()) {
            if (purchase.getProducts().contains(productId)) {
                flowResult = result(7, "Item already owned");
            }
        }
        final List<Purchase> paid = new ArrayList<>();
        if (nextFlow != null) {
            flowResult = nextFlow;
            if (nextFlow.getResponseCode() == 0 && nextPayment != null) {
                owned.put(nextPayment, params.skuDetails != null ? params.skuDetails.getType()
                        : params.productDetailsParams.get(0).productDetails.getProductType());
                paid.add(nextPayment);
            }
            nextFlow = null;
            nextPayment = null;
        }
        final BillingResult updated = flowResult;
        main.post(() -> listener.onPurchasesUpdated(updated, paid.isEmpty() ? null : paid));
        return result(0, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener l) {
        main.post(() -> l.onAcknowledgePurchaseResponse(result(0, "")));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener l) {
        for (Purchase purchase : new ArrayList<>(owned.keySet())) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                owned.remove(purchase);
            }
        }
        main.post(() -> l.onConsumeResponse(result(0, ""), params.purchaseToken));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
