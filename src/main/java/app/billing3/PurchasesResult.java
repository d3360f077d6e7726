package app.billing3;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Stores the given references without copying or null checks. getResponseCode reads the code of the
 * stored result.
 */
public class PurchasesResult {
    public final BillingResult result;
    public final List<Purchase> purchases;


    public PurchasesResult(BillingResult result, List<Purchase> purchases) {
        this.purchases = purchases;
        this.result = result;
    }

    public BillingResult getResult() {
        return result;
    }

    public List<Purchase> getPurchases() {
        return purchases;
    }

    public int getResponseCode() {
        return getResult().getResponseCode();
    }
}
