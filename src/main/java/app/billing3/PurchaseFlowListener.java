package app.billing3;

import d.c.a.a.h_2;
import d.c.a.a.i_2;

import java.util.List;

/**
 * Launches the purchase flow for the first returned product.
 */
public class PurchaseFlowListener implements SubsListener {

    public final PurchaseFlowTask task;

    public PurchaseFlowListener(PurchaseFlowTask task) {
        this.task = task;
    }

    @Override
    public void onProductDetailsResponse(i_2 result, List<ProductInfo> products) {
        // A non-zero code or an empty list is reported as onPurchaseFailed, with ownedItem false
        // and the type as payload.
        if (result.b() != 0 || products.isEmpty()) {
            if (task.manager.listener != null) {
                BillingManager.PurchaseListener l = task.manager.listener;
                l.onPurchaseFailed(task.sku, task.productType, false);
            }
            return;
        }
        ProductInfo productInfo = products.get(0);

        h_2.a_2 params =
                task.manager.buildPurchaseParams(productInfo);
        task.manager.billingClient.e(task.activity, params.a());
    }

}
