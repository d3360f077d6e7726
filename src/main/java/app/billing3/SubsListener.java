package app.billing3;

import com.android.billingclient.api.BillingResult;

import java.util.List;

/**
 * Receives the products found by BillingManager.queryProductDetails, wrapped as ProductInfo.
 */
public interface SubsListener {
    void onProductDetailsResponse(BillingResult result, List<ProductInfo> products);
}
