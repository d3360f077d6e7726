package app.billing3;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * The subscription flag records which constructor ran: true for ProductDetails, false for SkuDetails. It does
 * not reflect the product type. Text fields not filled stay "", and numeric fields stay 0.
 */
public class ProductInfo {
    public final boolean subscription;
    public ProductDetails productDetails;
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

    public ProductInfo(ProductDetails details) {
        subscription = true;
        productDetails = details;
        productId = details.getProductId();
        productType = details.getProductType();
        title = details.getTitle();
        description = details.getDescription();
        // For "inapp", prices come from the one-time offer when it is present. Other types read only the phases
        // of the first offer.
        if ("inapp".equals(productType)) {
            ProductDetails.OneTimePurchaseOfferDetails pricingPhase = details.getOneTimePurchaseOfferDetails();
            if (pricingPhase != null) {
                price = pricingPhase.getFormattedPrice();
                priceMicros = pricingPhase.getPriceAmountMicros();
                priceCurrency = pricingPhase.getPriceCurrencyCode();
            }
        } else {
            List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
            if (offers != null && !offers.isEmpty()) {
                for (ProductDetails.PricingPhase phase : offers.get(0).getPricingPhases().getPricingPhaseList()) {
                    int recurrenceType = phase.getRecurrenceMode();
                    // A phase with recurrence mode 1 sets the regular price and offerId. A phase with mode 2
                    // either stores its billing period in skuId when its micros are 0, or fills the intro fields.
                    // When several phases match, the last one wins.
                    if (recurrenceType == 1) {
                        price = phase.getFormattedPrice();
                        priceMicros = phase.getPriceAmountMicros();
                        priceCurrency = phase.getPriceCurrencyCode();
                        offerId = phase.getBillingPeriod();
                    } else if (recurrenceType == 2) {
                        if (phase.getPriceAmountMicros() == 0) {   // free
                            skuId = phase.getBillingPeriod();
                        } else {
                            introPrice = phase.getFormattedPrice();
                            introPeriod = phase.getBillingPeriod();
                            cycleCount = phase.getBillingCycleCount();
                            introPriceMicros = phase.getPriceAmountMicros();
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
        productId = details.getSku();
        productType = details.getType();
        title = details.getTitle();
        description = details.getDescription();

        price = details.getPrice();
        priceMicros = details.getPriceAmountMicros();
        priceCurrency = details.getPriceCurrencyCode();
        skuId = details.getFreeTrialPeriod();
        offerId = details.getSubscriptionPeriod();

        introPrice = details.getIntroductoryPrice();
        introPeriod = details.getIntroductoryPricePeriod();
        cycleCount = details.getIntroductoryPriceCycles();
        introPriceMicros = details.getIntroductoryPriceAmountMicros();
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

    public ProductDetails getSubscriptionDetails() {
        return productDetails;
    }

    public String getPrice() {
        return price;
    }

    public String getSkuId() {
        return skuId;
    }
}
