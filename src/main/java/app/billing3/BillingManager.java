package app.billing3;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import d.c.a.a.a_2;
import d.c.a.a.b_2;
import d.c.a.a.e_2;
import d.c.a.a.g_2;
import d.c.a.a.h_2;
import d.c.a.a.i_2;
import d.c.a.a.j_2;
import d.c.a.a.k_2;
import d.c.a.a.l_2;
import d.c.a.a.n_2;
import d.c.a.a.o;
import d.c.a.a.p;
import d.c.a.a.q;
import d.c.a.a.r;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide billing wrapper that receives its own client's purchase updates. It tracks one
 * pending purchase at a time and forwards results to a single PurchaseListener.
 */
public class BillingManager implements o {
    private static final String TAG = "BillingManager";
    public Context context;
    public e_2 billingClient;
    /**
     * Static, so the key from the most recent init applies to every signature check.
     */
    public static String base64Key;
    /**
     * pendingPayload holds the product type given to the purchase flow. Both fields are reset to
     * "" once the pending purchase completes.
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

    /**
     * Handles purchase updates and the merged result from queryAllPurchases. Code 1 is reported as
     * a cancellation. Any other non-zero code is reported as a failure, with code 7 passed as
     * ownedItem.
     */
    @Override
    public void a(final i_2 billingResult, final List<Purchase> purchases) {
        if (billingResult.b() == 0) {
            // Only purchases that pass the signature check are added, keyed by their first product
            // id.
            final Map<String, Purchase> validPurchases = new HashMap<>();
            if (purchases != null && !purchases.isEmpty()) {
                for (Purchase purchase : purchases) {
                    addValidPurchase(purchase, validPurchases);
                }
            }
            if (listener != null) {
                // Only the verified purchase matching pendingSku is completed. The others appear
                // only in a pending query result.
                final Purchase purchase = validPurchases.get(pendingSku);
                if (purchase != null) {
                    if (pendingConsume) {
                        consumePurchase(purchase, new k_2() {
                            @Override
                            public void a(i_2 result, String s) {
                                Log.w(TAG, "consume result: " + result.b()
                                        + ", msg: " + result.a());
                                // Completion is reported whatever code the consume returned. That
                                // code is only logged.
                                listener.onPurchaseCompleted(wrapPurchase(purchase), pendingPayload);
                                pendingSku = "";
                                pendingPayload = "";
                                pendingConsume = false;
                            }
                        }, true);
                    } else {
                        acknowledgePurchase(purchase, new b_2() {
                            @Override
                            public void a(i_2 result) {
                                Log.w(TAG, "ack code: " + result.b()
                                        + ", msg: " + result.a());

                                listener.onPurchaseCompleted(wrapPurchase(purchase), pendingPayload);
                                pendingSku = "";
                                pendingPayload = "";
                            }
                        });
                    }
                }
                // Only the first code-0 update after queryAllPurchases delivers the queried map.
                // The flag is cleared before the listener is notified.
                if (queryPending) {
                    queryPending = false;
                    listener.onPurchasesQueried(wrapPurchases(validPurchases));
                }
            }
        } else if (billingResult.b() == 1) {
            if (listener != null) {
                listener.onPurchaseCancelled();
            }
        } else {
            if (listener != null) {
                listener.onPurchaseFailed(pendingSku, pendingPayload,
                        billingResult.b() == 7);
            }
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.b());
        }
    }

    /**
     * Acknowledges only when c() is 1 and f() is false. Otherwise ackListener is never called, so
     * no completion is reported.
     */
    public void acknowledgePurchase(final Purchase purchase, b_2 ackListener) {
        if (purchase.c() == 1) {
            if (!purchase.f()) {
                a_2 acknowledgePurchaseParams =
                        a_2.b()
                                .b(purchase.d())
                                .a();
                billingClient.a(acknowledgePurchaseParams, ackListener);
            }
        }
    }

    /**
     * Any code other than 0 counts as unsupported and is logged.
     */
    public boolean isProductDetailsSupported() {
        i_2 responseCode =
                billingClient
                        .c("fff");
        if (responseCode.b() != 0) {
            Log.w(TAG, "areProductDetailsSupported() got an error response: " + responseCode.b());
        }
        return responseCode.b() == 0;
    }

    public boolean isSubscriptionSupported() {
        i_2 responseCode =
                billingClient
                        .c("subscriptions");
        if (responseCode.b() != 0) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode.b());
        }
        return responseCode.b() == 0;
    }

    /**
     * Consumes only when c() is 1 and either all or f() is true. Otherwise consumeListener is
     * never called.
     */
    public void consumePurchase(Purchase purchase, k_2 consumeListener, boolean all) {
        boolean auto = all || purchase.f();
        if (purchase.c() == 1) {
            if (auto) {
                j_2 consumeParams =
                        j_2.b()
                                .b(purchase.d())
                                .a();
                billingClient.b(consumeParams, consumeListener);
            }
        }
    }

    /**
     * Any exception yields false, which keeps the purchase out of the valid set.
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
     * Only one listener is kept. Setting a new one replaces the previous one.
     */
    public void setListener(PurchaseListener l) {
        if (this.listener != null) {
            this.listener = null;
        }

        this.listener = l;
    }

    /**
     * Builds the client only once. Later calls update the context and key, then reconnect. The
     * connect outcome is forwarded to the listener.
     */
    public void init(Context context, String key) {
        this.context = context;
        base64Key = key;
        if (billingClient == null) {
            billingClient = e_2.f(context)
                    .b()
                    .c(this).a();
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
     * passed to a(). If either query returns a non-zero code, nothing is reported and queryPending
     * stays true.
     */
    private void queryAllPurchases() {
        final boolean[] flags = new boolean[]{false, false};
        queryPending = true;
        final List<Purchase> purchases = new ArrayList<>();
        // reports the purchases once both product types have been queried
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                if (flags[0] && flags[1]) {
                    i_2 result =
                            i_2.c()
                                    .c(0)
                                    .b("查询所有订阅型、所有非订阅型内购项完成")
                                    .a();
                    onPurchaseQueried(new PurchasesResult(result, purchases));
                }
            }
        };

        queryPurchasesByType("inapp", (result, purchases1) -> {
            if (result.b() == 0) {
                purchases.addAll(purchases1);
                flags[0] = true;
                task.run();
            }
        });

        try {
            //当前设备不支持查询Subscription，防止报错
            if (isSubscriptionSupported()) {
                queryPurchasesByType("subs", (result, purchases1) -> {
                    if (result.b() == 0) {
                        purchases.addAll(purchases1);
                        flags[1] = true;
                        task.run();
                    }
                });
            } else {
                // Without subscription support the subs half counts as done, so the in-app result
                // alone completes the query.
                flags[1] = true;
                task.run();
            }
        } catch (Exception e) {
            Log.e(TAG, "query subscription purchase error!");
        }
    }

    /**
     * isProductDetailsSupported() picks which query call to use, h() or the type-string call i().
     */
    public final void queryPurchasesByType(String type, n_2 purchasesListener) {
        if (isProductDetailsSupported()) {
            billingClient.h(q.a().b(type).a(), purchasesListener);
        } else {
            billingClient.i(type, purchasesListener);
        }
    }

    /**
     * Forwards only when the client exists and the code is 0.
     */
    public final void onPurchaseQueried(PurchasesResult obj) {
        if (billingClient != null && obj.getResponseCode() == 0) {
            a(obj.getResult(), obj.getPurchases());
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
     * The same support check decides whether ProductInfo is built from l_2 or from SkuDetails.
     */
    private void queryDetails(String type, List<String> ids, SubsListener listener) {
        if (isProductDetailsSupported()) {
            queryProductDetailsAsync(type, ids, listener);
        } else {
            querySkuDetailsLegacy(type, ids, listener);
        }
    }

    /**
     * Requests every id with the same product type. The results become ProductInfo instances with
     * the subscription flag set to true.
     */
    public void queryProductDetailsAsync(String type, List<String> ids, SubsListener listener) {
        List<p.b_2> products = new ArrayList<>();
        for (String pid : ids) {
            p.b_2 product = p.b_2.a().b(pid).c(type).a();
            products.add(product);
        }
        p.a_2 builder = p.a();
        builder.b(products);
        billingClient.g(builder.a(), (result, list) -> {
            if (listener != null) {
                List<ProductInfo> productInfos = new ArrayList<>();
                for (l_2 details : list) {
                    productInfos.add(new ProductInfo(details));
                }
                listener.onProductDetailsResponse(result, productInfos);
            }
        });

    }

    /**
     * A null list is reported as an empty one.
     */
    public void querySkuDetailsLegacy(String type, List<String> ids, SubsListener listener) {
        r.a_2 builder = r.c();
        builder.b(ids).c(type);
        billingClient.j(builder.a(), (result, list) -> {
            if (listener != null) {
                List<ProductInfo> productInfos = new ArrayList<>();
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
     * Runs the runnable now if connected, otherwise after a successful connect. A failed connect
     * drops it without notice. Does nothing before init.
     */
    public final void runWhenReady(Runnable runnable) {
        if (billingClient == null) {
            return;
        }
        if (billingClient.d()) {
            runnable.run();
        } else {
            connectBilling(runnable, null);
        }
    }

    /**
     * Code 0 runs runnable and any other code runs retry. The b() callback only logs.
     */
    public void connectBilling(final Runnable runnable, final Runnable retry) {
        if (billingClient == null) {
            return;
        }

        billingClient.k(new g_2() {
            @Override
            public void a(i_2 billingResult) {
                int code = billingResult.b();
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
            public void b() {
                Log.w(TAG, "<<<<<<< Google Play Service connected failed >>>>>>>");
            }
        });
    }

    /**
     * A later purchase with the same first product id overwrites the earlier one.
     */
    public final void addValidPurchase(Purchase purchase, Map<String, Purchase> validPurchases) {
        if (verifySignature(purchase.a(), purchase.e())) {
            validPurchases.put(purchase.b().get(0), purchase);
        }
    }

    /**
     * ProductInfo built from l_2 uses c() on the builder, plus the first offer's a() when the type
     * is "subs". ProductInfo built from SkuDetails uses c(). The builder itself is returned.
     */
    public final h_2.a_2 buildPurchaseParams(ProductInfo productInfo) {
        h_2.a_2 params =
                h_2.a();
        if (productInfo.isSubscription()) {
            l_2 details = productInfo.getSubscriptionDetails();
            h_2.b_2.a_2 builder =
                    h_2.b_2.a().c(details);
            if ("subs".equals(details.d())) {
                List<l_2.d_2> offers = details.e();
                if (offers != null && !offers.isEmpty()) {
                    builder.b(offers.get(0).a());
                }
            }
            params.b(Collections.singletonList(builder.a())).a();
        } else {
            params.c(productInfo.getSkuDetails()).a();
        }
        return params;
    }

    public boolean isReady() {
        if (billingClient == null || !billingClient.d()) return false;
        return true;
    }

    public void launchPurchaseFlow(final Activity activity, final String sku, final String type) {
        launchPurchaseFlowInternal(activity, sku, type, false);
    }

    /**
     * An empty sku is rejected before any pending state changes. Otherwise any earlier pending
     * purchase is overwritten, and the flow starts once the client is connected.
     */
    public void launchPurchaseFlowInternal(final Activity activity, final String sku, final String type, boolean consume) {
        if (TextUtils.isEmpty(sku)) {
            Log.e(TAG, "purchase failed! sku is null");
            return;
        }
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
        // Null or empty input returns the immutable empty map.
        if (validPurchases == null || validPurchases.isEmpty()) return Collections.emptyMap();
        Map<String, PurchaseInfo> infos = new HashMap<>(validPurchases.size());
        for (Map.Entry<String, Purchase> entry : validPurchases.entrySet()) {
            infos.put(entry.getKey(), wrapPurchase(entry.getValue()));
        }
        return infos;
    }

    /**
     * ownedItem is true when the update code was 7. payload carries the product type.
     */
    public interface PurchaseListener {
        void onBillingConnected();

        void onBillingDisconnected();

        void onPurchaseCancelled();

        void onPurchasesQueried(Map<String, PurchaseInfo> map);

        void onPurchaseCompleted(PurchaseInfo purchaseInfo, String payload);

        void onPurchaseFailed(String sku, String payload, boolean ownedItem);
    }
}
