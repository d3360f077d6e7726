package app.billing3;

import com.android.billingclient.api.SkuDetails;

import d.c.a.a.l_2;

import java.util.List;

/**
 * The subscription flag records which constructor ran: true for l_2, false for SkuDetails. It does
 * not reflect the product type. Text fields not filled stay "", and numeric fields stay 0.
 */
public class ProductInfo {
    public final boolean subscription;
    public l_2 productDetails;
    public String productId = "";
    public String productType = "";
    public String title = "";
    public String description = "";
    public String price = "";
    public long priceMicros;
    public String priceCurrency = "";
    public String skuId = "";
    public String offerId = "";
    public String introPrice = "";
    public String introPeriod = "";
    public int cycleCount;
    public long introPriceMicros;
    public SkuDetails skuDetails;

    public ProductInfo(l_2 details) {
        subscription = true;
        productDetails = details;
        productId = details.c();
        productType = details.d();
        title = details.f();
        description = details.a();
        // For "inapp", prices come from b() when it is present. Other types read only the phases
        // of the first offer.
        if ("inapp".equals(productType)) {
            l_2.a_2 pricingPhase = details.b();
            if (pricingPhase != null) {
                price = pricingPhase.a();
                priceMicros = pricingPhase.b();
                priceCurrency = pricingPhase.c();
            }
        } else {
            List<l_2.d_2> offers = details.e();
            if (offers != null && !offers.isEmpty()) {
                for (l_2.b_2 phase : offers.get(0).b().a()) {
                    int recurrenceType = phase.f();
                    // A phase with f() 1 sets the regular price and offerId. A phase with f() 2
                    // either stores b() in skuId when its micros are 0, or fills the intro fields.
                    // When several phases match, the last one wins.
                    if (recurrenceType == 1) {
                        price = phase.c();
                        priceMicros = phase.d();
                        priceCurrency = phase.e();
                        offerId = phase.b();
                    } else if (recurrenceType == 2) {
                        if (phase.d() == 0) {   // free
                            skuId = phase.b();
                        } else {
                            introPrice = phase.c();
                            introPeriod = phase.b();
                            cycleCount = phase.a();
                            introPriceMicros = phase.d();
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies every field directly, with no branching on the product type.
     */
    public ProductInfo(SkuDetails details) {
        subscription = false;
        skuDetails = details;
        productId = details.j();
        productType = details.m();
        title = details.l();
        description = details.a();

        price = details.g();
        priceMicros = details.h();
        priceCurrency = details.i();
        skuId = details.b();
        offerId = details.k();

        introPrice = details.c();
        introPeriod = details.f();
        cycleCount = details.e();
        introPriceMicros = details.d();
    }

    public boolean isSubscription() {
        return subscription;
    }


    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getProductId() {
        return productId;
    }

    public l_2 getSubscriptionDetails() {
        return productDetails;
    }

    public String getPrice() {
        return price;
    }

    public String getSkuId() {
        return skuId;
    }
}
