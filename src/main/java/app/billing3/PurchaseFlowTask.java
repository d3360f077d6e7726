/*
 * Runnable that runWhenReady executes once billing is connected. It checks that the product type
 * is "subs" or "inapp", checks subscription support for "subs", and then queries details for the
 * single sku. PurchaseFlowListener carries the query result on to launch the flow.
 */
package app.billing3;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PurchaseFlowTask implements Runnable {

    public final BillingManager manager;
    public final String productType;
    public final String sku;
    public final Activity activity;

    public PurchaseFlowTask(BillingManager manager, String productType, String sku, Activity activity) {
        this.manager = manager;
        this.productType = productType;
        this.sku = sku;
        this.activity = activity;
    }

    @Override
    public void run() {
        // An unknown type only logs. The listener is not told, and pendingSku stays set.
        if (!"subs".equals(productType) && !"inapp".equals(productType)) {
            Log.w("BillingManager", "<<<<<< Invalid ProductType!! >>>>>>");
            return;
        }
        // When subscriptions are unsupported, this returns silently with no failure callback.
        if ("subs".equals(productType) && !manager.isSubscriptionSupported()) {
            return;
        }
        List<String> products = new ArrayList<>(1);
        products.add(sku);

        SubsListener listener = new PurchaseFlowListener(this);
        manager.queryProductDetails(productType,
                products, listener);
    }

}
