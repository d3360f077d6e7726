/*
 * Holds a non-null Play Purchase for listener callbacks and exposes a few of its fields.
 */
package app.billing3;

import com.android.billingclient.api.Purchase;

import java.util.Objects;

public class PurchaseInfo {
    public final Purchase purchase;

    public PurchaseInfo(Purchase purchase) {
        this.purchase = Objects.requireNonNull(purchase, "purchase不可为null");
    }

    public Purchase getPurchase() {
        return purchase;
    }

    public int getResponseCode() {
        // Returns the purchase state, where 1 means purchased, not a billing response code.
        return purchase.getPurchaseState();
    }

    /**
     * Throws IndexOutOfBoundsException when getProducts() is empty.
     */
    public String getFirstSku() {
        return purchase.getProducts().get(0);
    }

    public boolean isAcknowledged() {
        return purchase.isAcknowledged();
    }
}
