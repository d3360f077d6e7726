/*
 * Receives the details query that PurchaseFlowTask starts. A failed or empty result is reported to
 * the manager's listener as a non-owned failure. Otherwise the billing flow is launched on the
 * task's activity for the first product returned.
 */
package app.billing3;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;

import java.util.List;

public class PurchaseFlowListener implements SubsListener {

    public final PurchaseFlowTask task;

    public PurchaseFlowListener(PurchaseFlowTask task) {
        this.task = task;
    }

    @Override
    public void onProductDetailsResponse(BillingResult result, List<ProductInfo> products) {
        // A non-zero code or an empty list both count as failure, with ownedItem false.
        if (result.getResponseCode() != 0 || products.isEmpty()) {
            if (task.manager.listener != null) {
                BillingManager.PurchaseListener l = task.manager.listener;
                l.onPurchaseFailed(task.sku, task.productType, false);
            }
            return;
        }
        // Only one sku was requested, so the first entry is the product to buy.
        ProductInfo productInfo = products.get(0);

        BillingFlowParams.Builder params =
                task.manager.buildPurchaseParams(productInfo);
        task.manager.billingClient.launchBillingFlow(task.activity, params.build());
    }

}
