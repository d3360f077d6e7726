/*
 * Preloads AdMob banner views, one per ad unit id, so that a ready banner can be handed out on
 * request. init stores the context and starts the first load. Each load's listener either puts the
 * loaded view into the pool with a timestamp, or counts the failure and schedules another load two
 * seconds later on the main thread. takeBanner removes the pooled view for an id and starts a new
 * load to refill the slot. The listener callbacks and takeBanner share the pool, timestamp and
 * failure maps under one lock.
 */
package ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

import ads.AdEventLogger;
import ads.AdManager;
import ads.reward.RewardAdManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GoogleBannerManager {
    /**
     * The instance is created eagerly. context stays null until init runs, and until then
     * loadBanner and takeBanner do nothing.
     */
    public static final GoogleBannerManager instance = new GoogleBannerManager();

    public static GoogleBannerManager getInstance() {
        return instance;
    }

    /**
     * postDelayed creates this handler on first use and binds it to the main looper, so the retry
     * loads it schedules run on the UI thread.
     */
    public static Handler mainHandler;
    public Context context;
    /**
     * Holds ready banners keyed by ad unit id. A later successful load for the same id replaces
     * the earlier view.
     */
    public final Map<String, AdView> loadedBanners = new ConcurrentHashMap<>();
    /**
     * Records when each pooled view finished loading, keyed by the view itself. takeBanner reads
     * it to drop stale views.
     */
    public final Map<AdView, Long> adViewTimestamps = new HashMap<>();
    /**
     * Counts consecutive failures per id. A successful load resets the count to 0, and takeBanner
     * also resets it once it reaches 5.
     */
    public final Map<String, Integer> failureCounts = new HashMap<>();
    public final Set<String> loadingIds = new HashSet<>();
    /**
     * Guards the pool, timestamp and failure maps in the load callbacks and in takeBanner.
     */
    public final Object lock = new Object();

    /**
     * Divides by display density and truncates. For example, 1080 px at density 3.0 gives 360 dp,
     * and 1000 px at 2.75 gives 363.
     */
    public static int pxToDp(float pxValue) {
        return (int) (pxValue / AdManager.getInstance().getContext().getResources().getDisplayMetrics().density);
    }

    public static void postDelayed(Runnable runnable, long delay) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(runnable, delay);
    }

    public static int getScreenWidth() {
        return AdManager.getInstance().getContext().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Each call builds a new AdView. The pool only changes when that view's load succeeds. isNew
     * only controls the "preload" log line: retries pass true, while init and takeBanner pass
     * false.
     */
    public final void loadBanner(String adUnitId, boolean isNew) {
        if (context == null) return;
        AdEventLogger.logBannerGlobalRequestSent();

        // Captured before the request so that onAdLoaded can bucket how long the request took.
        final long startTime = System.currentTimeMillis();
        AdView adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        configureAdView(adView);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Log.e("GoogleBannerManager", "onAdClicked: ");

            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                Log.e("GoogleBannerManager", "onAdClosed: ");

            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                synchronized (lock) {
                    // init seeds the banner id with 0, so its first failure takes this branch with
                    // count 1. Counts 1 to 5 each schedule a retry. The sixth consecutive failure
                    // only logs, which ends the chain until takeBanner resets the count.
                    if (failureCounts.containsKey(adUnitId)) {
                        int count = failureCounts.get(adUnitId) + 1;
                        failureCounts.put(adUnitId, count);
                        if (count <= 5) {
                            postDelayed(() -> retryPreload(adUnitId), 2000);
                            Log.e("GoogleBannerManager", "预加载Banner失败: " + adError.getMessage() + " id:" + adUnitId + "失败次数：" + count);
                        }else {
                            AdManager.getInstance().logError("GoogleBannerManager", "预加载Banner失败: " + adError.getMessage() + " id:" + adUnitId + "失败次数已达最大值：" + 5);
                        }
                    } else {
                        // This branch only handles ids that init did not seed: it starts their
                        // count at 1 and schedules the first retry.
                        failureCounts.put(adUnitId, 1);
                        postDelayed(() -> firstRetry(adUnitId), 2000);
                        Log.e("GoogleBannerManager", "预加载Banner失败: " + adError.getMessage() + " id:" + adUnitId + "失败次数：" + 1);
                    }
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                Log.e("GoogleBannerManager", "onAdImpression: ");

            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AdEventLogger.logBannerGlobalRequestSucceeded();
                long duration = System.currentTimeMillis() - startTime;

                // Buckets are inclusive at the lower edge. A 1500 ms load logs the 1–2 s bucket,
                // and exactly 2000 ms logs the 2–3 s bucket.
                if (duration >= 3000) AdEventLogger.logBannerRequestDuration3Plus();
                else if (duration >= 2000) AdEventLogger.logBannerRequestDuration2_3();
                else if (duration >= 1000) AdEventLogger.logBannerRequestDuration1_2();
                else if (duration >= 500) AdEventLogger.logBannerRequestDuration0_5_1();
                else AdEventLogger.logBannerRequestDuration0_0_5();
                AdManager.getInstance().logError("GoogleBannerManager", "预加载Banner成功：" + adUnitId);
                synchronized (lock) {
                    // Replacing the entry here leaves any earlier view for this id out of the
                    // pool. Its timestamp entry stays in adViewTimestamps.
                    loadedBanners.put(adUnitId, adView);
                    adViewTimestamps.put(adView, System.currentTimeMillis());
                    failureCounts.put(adUnitId, 0);
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                Log.e("GoogleBannerManager", "onAdOpened: ");

            }

            private void firstRetry(String id) {
                loadBanner(id, true);
            }

            private void retryPreload(String id) {
                loadBanner(id, true);
            }
        });

        // An OutOfMemoryError during loadAd is printed and swallowed. The id is still added to
        // loadingIds afterwards.
        try {
            adView.loadAd(RewardAdManager.getInstance().buildRequest());
            if (!isNew) AdManager.getInstance().logError("GoogleBannerManager", "预加载banner：" + adUnitId);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        loadingIds.add(adUnitId);
    }

    /**
     * Adds 0.5 before truncating, which rounds to the nearest pixel. For example, 50 dp at density
     * 2.75 is 137.5 + 0.5, which gives 138 px.
     */
    public int dpToPx(float dpValue) {
        return (int) (dpValue * AdManager.getInstance().getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    public final AdSize createAdSize() {
        // The adaptive width is the full screen width in dp, which the SDK uses to pick the
        // anchored banner height.
        int widthDp = pxToDp(getScreenWidth());
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(AdManager.getInstance().getContext(), widthDp);
    }

    public AdView takeBanner(String adUnitId) {
        if (context == null) return null;
        synchronized (lock) {
            AdView adView = loadedBanners.remove(adUnitId);
            // Both entries are removed before the age check, so a stale view leaves the pool even
            // when null is returned. A null view yields a null timestamp.
            Long timestamp = adViewTimestamps.remove(adView);

            if (adView != null) {
                // a preloaded banner older than 3000000 ms is discarded and reloaded
                if (timestamp != null && System.currentTimeMillis() - timestamp > 3000000) {
                    loadBanner(adUnitId, false);
                    AdManager.getInstance().logError("GoogleBannerManager", "从预加载池中获取的banner已经超时  bannerId:" + adUnitId);
                    return null;
                }
                // A fresh banner here is returned at once, but a replacement load is started first
                // so that the slot refills for the next call.
                loadBanner(adUnitId, false);
                AdManager.getInstance().logError("GoogleBannerManager", "从预加载池中获取banner  bannerId:" + adUnitId);
                return adView;
            } else {
                // When the pool is empty and the failure count has reached 5, meaning the retry
                // chain has stopped, the count is reset and a new load starts. Otherwise nothing
                // is loaded here and null is returned.
                if (failureCounts.containsKey(adUnitId) && failureCounts.get(adUnitId) >= 5) {
                    failureCounts.put(adUnitId, 0);
                    loadBanner(adUnitId, false);
                }
                AdManager.getInstance().logError("GoogleBannerManager", "预加载池中没有该类banner  bannerId:" + adUnitId);

                return null;
            }
        }
    }

    /**
     * getWidth() and getHeight() are treated as width and height in dp and converted with dpToPx. The view is
     * centred both horizontally and vertically.
     */
    public final RelativeLayout.LayoutParams buildLayoutParams(AdSize adSize) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                dpToPx(adSize.getWidth()),
                dpToPx(adSize.getHeight())
        );
        // The two rules centre the banner inside its RelativeLayout parent.
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        return params;
    }

    public void init(Context context) {
        // The context stored here is what every later AdView is created with.
        this.context = context;
        // Seeding 0 routes the first failure for the configured banner id into the counting branch
        // of onAdFailedToLoad.
        failureCounts.put(AdManager.getInstance().getConfig().getBannerId(), 0);
        loadBanner(AdManager.getInstance().getConfig().getBannerId(), false);
    }

    /**
     * Caps the height at 65 and scales the width by the same ratio. For example, 360 x 90 becomes
     * 260 x 65. Any exception falls back to AdSize.BANNER for the layout params.
     */
    public final void configureAdView(AdView adView) {
        try {
            AdSize size = createAdSize();
            // A null adaptive size falls back to the standard AdSize.BANNER.
            if (size != null) {
                float width = size.getWidth();
                float height = size.getHeight();
                if (height > 65) {
                    size = new AdSize((int) (width / height * 65), 65);
                }
            } else {
                size = AdSize.BANNER;
            }
            // A size already set on the view is kept. The layout params below still use the newly
            // computed size.
            if (adView.getAdSize() == null) {
                adView.setAdSize(size);
            }
            adView.setLayoutParams(buildLayoutParams(size));
        } catch (Exception e) {
            e.printStackTrace();
            adView.setLayoutParams(buildLayoutParams(AdSize.BANNER));
        }
    }
}
