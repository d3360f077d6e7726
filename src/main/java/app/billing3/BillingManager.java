/*
 * Wraps the Play BillingClient as a process-wide singleton. init builds the client with this class
 * as its purchase listener and connects. Every purchase result, whether from a launched flow or
 * from queryPurchases, ends in onPurchasesUpdated. There, purchases with a bad signature are
 * dropped, the one matching the pending sku is consumed or acknowledged, and the outcome goes to
 * the single PurchaseListener. Buying runs launchPurchaseFlowInternal, then PurchaseFlowTask, then
 * a details query, then PurchaseFlowListener, then launchBillingFlow. Calls made while the client
 * is disconnected reconnect first through runWhenReady. The pending fields and queryPending flag
 * carry state between these async steps.
 */
package app.billing3;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";
    public Context context;
    public BillingClient billingClient;
    /**
     * Static key that verifySignature passes to Security.verifyPurchase for every purchase. init
     * sets it.
     */
    public static String base64Key;
    /**
     * The sku and product type of the flow in progress. launchPurchaseFlowInternal sets them,
     * onPurchasesUpdated matches and echoes them, and both are reset to "" after completion. They
     * are null before the first launch.
     */
    public String pendingSku, pendingPayload;

    public static class InstanceHolder {
        public static final BillingManager instance = new BillingManager();

        public static BillingManager getInstance() {
            return instance;
        }
    }

    public BillingManager() {
    }

    public static BillingManager getInstance() {
        return InstanceHolder.getInstance();
    }

    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, final List<Purchase> purchases) {
        // Code 0 is OK and code 1 is user-cancelled. Any other code is reported as a failure, and
        // code 7, item already owned, sets the ownedItem flag.
        if (billingResult.getResponseCode() == 0) {
            final Map<String, Purchase> validPurchases = new HashMap<>();
            if (purchases != null && !purchases.isEmpty()) {
                for (Purchase purchase : purchases) {
                    addValidPurchase(purchase, validPurchases);
                }
            }
            if (listener != null) {
                // Only the purchase whose first product id equals pendingSku is finished here.
                // This also applies to the synthesized result from queryAllPurchases while a sku
                // is pending.
                final Purchase purchase = validPurchases.get(pendingSku);
                if (purchase != null) {
                    // Passing all = true consumes the purchase even when it is not yet
                    // acknowledged, as long as its state is purchased.
                    if (pendingConsume) {
                        consumePurchase(purchase, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult result, String s) {
                                Log.w(TAG, "consume result: " + result.getResponseCode()
                                        + ", msg: " + result.getDebugMessage());
                                // Completion is reported whatever the consume result code was. The
                                // code is only logged.
                                listener.onPurchaseCompleted(wrapPurchase(purchase), pendingPayload);
                                pendingSku = "";
                                pendingPayload = "";
                                pendingConsume = false;
                            }
                        }, true);
                    } else {
                        acknowledgePurchase(purchase, new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult result) {
                                Log.w(TAG, "ack code: " + result.getResponseCode()
                                        + ", msg: " + result.getDebugMessage());

                                listener.onPurchaseCompleted(wrapPurchase(purchase), pendingPayload);
                                pendingSku = "";
                                pendingPayload = "";
                            }
                        });
                    }
                }
                // queryPending is set only by queryAllPurchases, so ordinary purchase updates
                // never trigger onPurchasesQueried. The flag is cleared before the callback.
                if (queryPending) {
                    queryPending = false;
                    listener.onPurchasesQueried(wrapPurchases(validPurchases));
                }
            }
        } else if (billingResult.getResponseCode() == 1) {
            if (listener != null) {
                listener.onPurchaseCancelled();
            }
        } else {
            if (listener != null) {
                listener.onPurchaseFailed(pendingSku, pendingPayload,
                        billingResult.getResponseCode() == 7);
            }
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
        }
    }

    /**
     * Acknowledges only when getPurchaseState() is 1 and isAcknowledged() is false. Otherwise ackListener is never called, so
     * no completion is reported.
     */
    public void acknowledgePurchase(final Purchase purchase, AcknowledgePurchaseResponseListener ackListener) {
        if (purchase.getPurchaseState() == 1) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackListener);
            }
        }
    }

    /**
     * Passes a feature string to isFeatureSupported. Code 0 means supported, and that choice
     * decides between the product-details API and the legacy sku API throughout.
     */
    public boolean isProductDetailsSupported() {
        BillingResult responseCode =
                billingClient
                        .isFeatureSupported("fff");
        if (responseCode.getResponseCode() != 0) {
            Log.w(TAG, "areProductDetailsSupported() got an error response: " + responseCode.getResponseCode());
        }
        return responseCode.getResponseCode() == 0;
    }

    public boolean isSubscriptionSupported() {
        BillingResult responseCode =
                billingClient
                        .isFeatureSupported("subscriptions");
        if (responseCode.getResponseCode() != 0) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode.getResponseCode());
        }
        return responseCode.getResponseCode() == 0;
    }

    /**
     * Consumes only when getPurchaseState() is 1 and either all or isAcknowledged() is true. Otherwise consumeListener is
     * never called.
     */
    public void consumePurchase(Purchase purchase, ConsumeResponseListener consumeListener, boolean all) {
        // With all = false, an unacknowledged purchase is left unconsumed.
        boolean auto = all || purchase.isAcknowledged();
        if (purchase.getPurchaseState() == 1) {
            if (auto) {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.consumeAsync(consumeParams, consumeListener);
            }
        }
    }

    /**
     * Any exception from verification counts as an invalid signature, so addValidPurchase drops
     * that purchase.
     */
    public final boolean verifySignature(String signedData, String signature) {
        try {
            return Security.verifyPurchase(base64Key, signedData, signature);
        } catch (Exception e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }

    public PurchaseListener listener;
    public boolean pendingConsume;
    public boolean queryPending;

    /**
     * Only one listener is held. A new one replaces the old, and passing null detaches it.
     */
    public void setListener(PurchaseListener l) {
        if (this.listener != null) {
            this.listener = null;
        }

        this.listener = l;
    }

    /**
     * The client is built only once, so repeated init calls update the context and key and then
     * reconnect. Setup code 0 reports onBillingConnected, and any other code reports
     * onBillingDisconnected.
     */
    public void init(Context context, String key) {
        this.context = context;
        base64Key = key;
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .setListener(this).build();
            Log.w(TAG, "<<<<<<< Billing Client has build. >>>>>>>>");
        }

        connectBilling(new Runnable() {
            @Override
            public void run() {
                onBillingConnected();
            }
        }, new Runnable() {
            @Override
            public void run() {
                onBillingDisconnected();
            }
        });
    }

    private void onBillingConnected() {
        if (listener != null) {
            listener.onBillingConnected();
        }

        Log.w(TAG, "<<<<<<< Google Play Service has connected. >>>>>>>");
    }

    private void onBillingDisconnected() {
        if (listener != null) {
            listener.onBillingDisconnected();
        }
    }

    public void queryPurchases() {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                queryAllPurchases();
            }
        });
    }

    /**
     * Queries in-app and subscription purchases and merges them. flags[0] and flags[1] mark each
     * half as done, and task reports only after both are set, through a synthesized code-0 result
     * passed to onPurchasesUpdated(). If either query returns a non-zero code, nothing is reported and queryPending
     * stays true.
     */
    private void queryAllPurchases() {
        // flags[0] marks the inapp half as done and flags[1] marks the subs half. Both callbacks
        // share the purchases list.
        final boolean[] flags = new boolean[]{false, false};
        // Set before querying so that onPurchasesUpdated forwards the merged result to
        // onPurchasesQueried.
        queryPending = true;
        final List<Purchase> purchases = new ArrayList<>();
        // reports the purchases once both product types have been queried
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                if (flags[0] && flags[1]) {
                    BillingResult result =
                            BillingResult.newBuilder()
                                    .setResponseCode(0)
                                    .setDebugMessage("查询所有订阅型、所有非订阅型内购项完成")
                                    .build();
                    onPurchaseQueried(new PurchasesResult(result, purchases));
                }
            }
        };

        queryPurchasesByType("inapp", (result, purchases1) -> {
            if (result.getResponseCode() == 0) {
                purchases.addAll(purchases1);
                flags[0] = true;
                task.run();
            }
        });

        try {
            //当前设备不支持查询Subscription，防止报错
            if (isSubscriptionSupported()) {
                queryPurchasesByType("subs", (result, purchases1) -> {
                    if (result.getResponseCode() == 0) {
                        purchases.addAll(purchases1);
                        flags[1] = true;
                        task.run();
                    }
                });
            } else {
                // When subscriptions are unsupported, the subs half is marked done at once, so
                // only inapp purchases are reported.
                flags[1] = true;
                task.run();
            }
        } catch (Exception e) {
            Log.e(TAG, "query subscription purchase error!");
        }
    }

    /**
     * isProductDetailsSupported() picks which query call to use, the params call or the type-string call.
     */
    public final void queryPurchasesByType(String type, PurchasesResponseListener purchasesListener) {
        if (isProductDetailsSupported()) {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), purchasesListener);
        } else {
            billingClient.queryPurchasesAsync(type, purchasesListener);
        }
    }

    public final void onPurchaseQueried(PurchasesResult obj) {
        // Only a code-0 result reaches onPurchasesUpdated. The task always builds code 0, so with
        // a client present this always passes through.
        if (billingClient != null && obj.getResponseCode() == 0) {
            onPurchasesUpdated(obj.getResult(), obj.getPurchases());
        }
    }

    public void queryProductDetails(String type, List<String> ids, SubsListener listener) {
        runWhenReady(new Runnable() {
            @Override
            public void run() {
                queryDetails(type, ids, listener);
            }
        });
    }

    /**
     * The same support check decides whether ProductInfo is built from ProductDetails or from SkuDetails.
     */
    private void queryDetails(String type, List<String> ids, SubsListener listener) {
        if (isProductDetailsSupported()) {
            queryProductDetailsAsync(type, ids, listener);
        } else {
            querySkuDetailsLegacy(type, ids, listener);
        }
    }

    public void queryProductDetailsAsync(String type, List<String> ids, SubsListener listener) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        // Every id becomes one Product of the same type, so one call queries a single product
        // type.
        for (String pid : ids) {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder().setProductId(pid).setProductType(type).build();
            products.add(product);
        }
        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder();
        builder.setProductList(products);
        billingClient.queryProductDetailsAsync(builder.build(), (result, list) -> {
            if (listener != null) {
                List<ProductInfo> productInfos = new ArrayList<>();
                for (ProductDetails details : list) {
                    productInfos.add(new ProductInfo(details));
                }
                listener.onProductDetailsResponse(result, productInfos);
            }
        });

    }

    public void querySkuDetailsLegacy(String type, List<String> ids, SubsListener listener) {
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(ids).setType(type);
        billingClient.querySkuDetailsAsync(builder.build(), (result, list) -> {
            if (listener != null) {
                List<ProductInfo> productInfos = new ArrayList<>();
                // A null legacy list becomes an empty list, which PurchaseFlowListener reports as
                // a failure.
                if (list != null) {
                    for (SkuDetails details : list) {
                        productInfos.add(new ProductInfo(details));
                    }
                }
                listener.onProductDetailsResponse(result, productInfos);
            }
        });
    }

    /**
     * With no client, the runnable is dropped silently. If the client is not ready, it connects
     * first with no retry action, so a failed connection also drops the runnable.
     */
    public final void runWhenReady(Runnable runnable) {
        if (billingClient == null) {
            return;
        }
        if (billingClient.isReady()) {
            runnable.run();
        } else {
            connectBilling(runnable, null);
        }
    }

    /**
     * Code 0 runs runnable and any other code runs retry. The disconnect callback only logs.
     */
    public void connectBilling(final Runnable runnable, final Runnable retry) {
        if (billingClient == null) {
            return;
        }

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int code = billingResult.getResponseCode();
                if (code == 0) {
                    if (runnable != null) {
                        runnable.run();
                    }
                } else {
                    if (retry != null) {
                        retry.run();
                    }
                    Log.w(TAG, "<<<<<<< Google Play Service connected failed >>>>>>>, billingResponseCode: " + code);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "<<<<<<< Google Play Service connected failed >>>>>>>");
            }
        });
    }

    public final void addValidPurchase(Purchase purchase, Map<String, Purchase> validPurchases) {
        if (verifySignature(purchase.getOriginalJson(), purchase.getSignature())) {
            // Purchases are keyed by their first product id, so a later purchase with the same
            // first id overwrites an earlier one.
            validPurchases.put(purchase.getProducts().get(0), purchase);
        }
    }

    /**
     * ProductInfo built from ProductDetails uses setProductDetailsParamsList, plus the first offer's token
     * when the type is "subs". ProductInfo built from SkuDetails uses setSkuDetails. The builder itself is returned.
     */
    public final BillingFlowParams.Builder buildPurchaseParams(ProductInfo productInfo) {
        BillingFlowParams.Builder params =
                BillingFlowParams.newBuilder();
        if (productInfo.isSubscription()) {
            ProductDetails details = productInfo.getSubscriptionDetails();
            BillingFlowParams.ProductDetailsParams.Builder builder =
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
            if ("subs".equals(details.getProductType())) {
                List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
                if (offers != null && !offers.isEmpty()) {
                    builder.setOfferToken(offers.get(0).getOfferToken());
                }
            }
            params.setProductDetailsParamsList(Collections.singletonList(builder.build())).build();
        } else {
            params.setSkuDetails(productInfo.getSkuDetails()).build();
        }
        return params;
    }

    public boolean isReady() {
        if (billingClient == null || !billingClient.isReady()) return false;
        return true;
    }

    public void launchPurchaseFlow(final Activity activity, final String sku, final String type) {
        launchPurchaseFlowInternal(activity, sku, type, false);
    }

    /**
     * consume picks consumePurchase over acknowledgePurchase once the purchase arrives.
     * launchPurchaseFlow always passes false.
     */
    public void launchPurchaseFlowInternal(final Activity activity, final String sku, final String type, boolean consume) {
        // An empty or null sku returns before any state is stored, and the listener is not
        // notified.
        if (TextUtils.isEmpty(sku)) {
            Log.e(TAG, "purchase failed! sku is null");
            return;
        }
        // Stored before the async flow starts so that onPurchasesUpdated can match the result and
        // echo the payload.
        pendingSku = sku;
        pendingPayload = type;
        pendingConsume = consume;
        Runnable task = new PurchaseFlowTask(this, type, sku, activity);
        runWhenReady(task);
    }

    public final PurchaseInfo wrapPurchase(Purchase purchase) {
        return new PurchaseInfo(purchase);
    }

    public final Map<String, PurchaseInfo> wrapPurchases(Map<String, Purchase> validPurchases) {
        // Null or empty input returns the shared immutable empty map, so callers must not add to
        // it.
        if (validPurchases == null || validPurchases.isEmpty()) return Collections.emptyMap();
        Map<String, PurchaseInfo> infos = new HashMap<>(validPurchases.size());
        for (Map.Entry<String, Purchase> entry : validPurchases.entrySet()) {
            infos.put(entry.getKey(), wrapPurchase(entry.getValue()));
        }
        return infos;
    }

    public interface PurchaseListener {
        void onBillingConnected();

        void onBillingDisconnected();

        void onPurchaseCancelled();

        void onPurchasesQueried(Map<String, PurchaseInfo> map);

        void onPurchaseCompleted(PurchaseInfo purchaseInfo, String payload);

        void onPurchaseFailed(String sku, String payload, boolean ownedItem);
    }
}
