package app.billing3;

import com.android.billingclient.api.Purchase;

import d.c.a.a.i_2;

import java.util.List;

/**
 * Stores the given references without copying or null checks. getResponseCode reads b() of the
 * stored result.
 */
public class PurchasesResult {
    public final i_2 result;
    public final List<Purchase> purchases;


    public PurchasesResult(i_2 result, List<Purchase> purchases) {
        this.purchases = purchases;
        this.result = result;
    }

    public i_2 getResult() {
        return result;
    }

    public List<Purchase> getPurchases() {
        return purchases;
    }

    public int getResponseCode() {
        return getResult().b();
    }
}
