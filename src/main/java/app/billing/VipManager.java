package app.billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingResult;

import app.billing3.BillingManager;
import app.billing3.ProductInfo;
import app.billing3.PurchaseInfo;
import app.billing3.SubsListener;
import app.dialog.VipUnlockDialog;
import app.prefs.DraneTraStore;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's paid state at run time, on top of BillingManager: the subscriptions and the remove-ads
 * item found verified in Play, the free VIP granted for a rating, the pro pass (DraneTraStore) and
 * the reward-ad unlock of the current edit. Prices come from the products queried from Play.
 */
public class VipManager implements BillingManager.PurchaseListener {
    public static final String YEARLY = "com.cherisher.face.beauty.editor.year";
    public static final String MONTHLY = "com.cherisher.face.beauty.editor.month";
    public static final String REMOVE_AD = "com.cherisher.face.beauty.editor.removead";
    public static final List<String> subSkus = Arrays.asList(YEARLY, MONTHLY);

    /** A rating trip to the store and when it started; the screens judge their return by these. */
    public static boolean rated;
    public static long ratedTime;
    public static boolean rateClicked;
    public static long rateClickTime;
    public static WeakReference<VipUnlockDialog> ratingDialogRef;

    private static final VipManager instance = new VipManager();

    public static VipManager getInstance() {
        return instance;
    }

    /** True once the subscription products have been read from Play. */
    public boolean inventoryLoaded;
    public final Map<String, ProductInfo> products = new HashMap<>();
    public Map<String, PurchaseInfo> purchases = Collections.emptyMap();
    public boolean freeVip;
    public boolean rewardUnlocked;
    public PurchaseCallback purchaseCallback;

    /**
     * Connects to Play; on connection the purchases and the products are read. The app's Play
     * licence key is not part of the sources, so none is given: without it no purchase verifies.
     */
    public void init(Context context) {
        BillingManager.getInstance().setListener(this);
        BillingManager.getInstance().init(context, null);
    }

    @Override
    public void onBillingConnected() {
        BillingManager.getInstance().queryPurchases();
        querySubs("subs", subSkus, null);
        querySubs("inapp", Collections.singletonList(REMOVE_AD), null);
    }

    @Override
    public void onBillingDisconnected() {
    }

    @Override
    public void onPurchasesQueried(Map<String, PurchaseInfo> map) {
        purchases = new HashMap<>(map);
    }

    @Override
    public void onPurchaseCompleted(PurchaseInfo purchaseInfo, String payload) {
        Map<String, PurchaseInfo> updated = new HashMap<>(purchases);
        updated.put(purchaseInfo.getFirstSku(), purchaseInfo);
        purchases = updated;
        PurchaseCallback callback = purchaseCallback;
        purchaseCallback = null;
        if (callback != null) {
            callback.onPurchaseResult(true, purchaseInfo.getFirstSku());
        }
    }

    @Override
    public void onPurchaseFailed(String sku, String payload, boolean ownedItem) {
        PurchaseCallback callback = purchaseCallback;
        purchaseCallback = null;
        if (callback != null) {
            callback.onPurchaseResult(false, sku);
        }
    }

    @Override
    public void onPurchaseCancelled() {
        PurchaseCallback callback = purchaseCallback;
        purchaseCallback = null;
        if (callback != null) {
            callback.onPurchaseCancel();
        }
    }

    /**
     * Reads the products of the given type; the ones found keep their prices for getDisplayPrice.
     */
    public void querySubs(String type, List<String> ids, final SubsListener listener) {
        BillingManager.getInstance().queryProductDetails(type, ids, (result, list) -> {
            if (result.getResponseCode() == 0) {
                for (ProductInfo info : list) {
                    products.put(info.getProductId(), info);
                }
                if ("subs".equals(type)) {
                    inventoryLoaded = true;
                }
            }
            if (listener != null) {
                listener.onProductDetailsResponse(result, list);
            }
        });
    }

    /**
     * The price Play gives for the product, or "" while it is not known.
     */
    public String getDisplayPrice(String productId) {
        ProductInfo info = products.get(productId);
        return info == null ? "" : info.getPrice();
    }

    public void purchaseSub(Activity activity, String productId, PurchaseCallback callback) {
        purchaseCallback = callback;
        BillingManager.getInstance().launchPurchaseFlow(activity, productId, "subs");
    }

    public void purchaseInApp(Activity activity, String productId, PurchaseCallback callback) {
        purchaseCallback = callback;
        BillingManager.getInstance().launchPurchaseFlow(activity, productId, "inapp");
    }

    /** A verified subscription, yearly or monthly. */
    public boolean isPurchaseOpen() {
        return isYearly() || isMonthly();
    }

    public boolean isYearly() {
        return purchases.containsKey(YEARLY);
    }

    public boolean isMonthly() {
        return purchases.containsKey(MONTHLY);
    }

    public boolean hasRemoveAds() {
        return purchases.containsKey(REMOVE_AD);
    }

    public boolean isAdFree() {
        return hasRemoveAds();
    }

    /** The free VIP granted for a rating. */
    public boolean isBillingOpen() {
        return freeVip;
    }

    public boolean isVip() {
        return isPurchaseOpen() || freeVip;
    }

    public boolean hasAnyVip() {
        return isVip() || hasRemoveAds();
    }

    /** A pro pass held for good (given by the pro pass page or restored). */
    public boolean isDraneTra() {
        return DraneTraStore.hasPermanentDraneTra();
    }

    /** A pro pass in force: for good, or today's. */
    public boolean isPremium() {
        return DraneTraStore.hasActiveDraneTra();
    }

    /** Pro features: VIP, a pro pass in force, or unlocked by a reward ad for the current edit. */
    public boolean isFeatureOpen() {
        return isVip() || isPremium() || rewardUnlocked;
    }

    public boolean isProUnlocked() {
        return isFeatureOpen();
    }

    public void grantFreeVip() {
        freeVip = true;
    }

    public void startYearlyTrial() {
        grantFreeVip();
    }

    public void grantRateReward() {
        grantFreeVip();
    }

    public void setRewardUnlocked(boolean unlocked) {
        rewardUnlocked = unlocked;
    }

    public void setSuppressed(boolean suppressed) {
        rewardUnlocked = suppressed;
    }

    public boolean isSuppressed() {
        return rewardUnlocked;
    }

    public void resetSuppressed() {
        rewardUnlocked = false;
    }

    /** A new edit starts without the previous edit's reward unlock. */
    public void onEditStart() {
        rewardUnlocked = false;
    }

    /** Drops the pending purchase callback when the billing page closes. */
    public void reset() {
        purchaseCallback = null;
    }

    public interface PurchaseCallback {
        void onPurchaseCancel();

        void onPurchaseResult(boolean success, String result);
    }
}
