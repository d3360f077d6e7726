/*
 * Manages rewarded ads in a queue and a single cached interstitial through a process-wide
 * singleton. For rewarded ads, loadAdOnce appends each loaded ad to adQueue, and loadWithRetry
 * wraps it with retries two seconds apart. preloadAds tops up the queue when it holds fewer than
 * two ads. showAd shows the queue head or starts up to three loads, and presentAd removes the ad
 * and starts a refill after it closes or fails to show. For interstitials, requestAd fills
 * loadedAd, retrying failures every two seconds up to five times. tryShowAd goes through
 * showCachedOrRequest, which shows an ad that is under 50 minutes old and otherwise requests one
 * and returns false. Dismissal and show-failure handlers clear loadedAd and run the callback
 * stored by tryShowAd.
 */
package ads.reward;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import ads.AdEventLogger;
import ads.AdManager;
import app.ads.callback.ActionCallback;
import app.ads.listener.AdEventListener;
import app.ads.listener.AdLifecycleListener;
import app.util.AppContextHolder;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * 奖励广告与插屏广告管理器
 * 负责奖励广告和插屏广告的加载与展示
 */
public class RewardAdManager {

    /**
     * Eagerly created single instance; getInstance returns it, so all the mutable fields below are
     * process-wide.
     */
    public static final RewardAdManager instance = new RewardAdManager();
    /**
     * Created on the first runDelayed call and bound to the main looper, so every delayed retry
     * runs on the main thread.
     */
    public static Handler mainHandler;

    /**
     * Only tryShowAd checks this flag; loadConfig sets it and the two flags below from the
     * AdManager config.
     */
    public boolean enabled = true; // 是否启用广告
    public boolean preloadEnabled = true;
    public boolean autoLoadEnabled = true;

    /**
     * loadAdOnce appends loaded ads at the tail, showAd peeks at the head, and presentAd removes
     * the ad it shows.
     */
    public final Deque<RewardedAd> adQueue = new ConcurrentLinkedDeque<>(); // 广告队列
    /**
     * When set, presentAd still removes the ad from the queue but does not show it, and showAd's
     * loading path stops before presenting.
     */
    public boolean adsDisabled = false; // 广告是否禁用

    public InterstitialAd loadedAd = null; // 已加载的插屏广告
    public boolean needsReload; // 是否需要重新加载
    /**
     * Counts consecutive interstitial load failures; retries stop once it reaches 5, and a
     * successful load or the end of a show resets it to 0.
     */
    public volatile Integer retryCount = 0; // 重试次数
    /**
     * Time of the last successful interstitial load, used for the 50-minute expiry in
     * showCachedOrRequest; 0 when no ad is held.
     */
    public volatile Long loadTime = 0L; // 加载时间戳

    /**
     * Set by tryShowAd and run when the interstitial is dismissed or fails to show; release clears
     * it.
     */
    public ActionCallback callback;

    /**
     * 获取单例实例
     */
    public static RewardAdManager getInstance() {
        return instance;
    }

    /**
     * 延迟执行任务
     */
    public static void runDelayed(Runnable task, long delayMs) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(task, delayMs);
    }

    public void setAdsDisabled(boolean disabled) {
        this.adsDisabled = disabled;
    }

    public AdRequest buildRequest() {
        // A plain request with no extras, built the same way as the rewarded and interstitial
        // requests below.
        return newRequestBuilder().build();
    }

    /**
     * 预加载广告
     */
    public void preloadAds(Context context) {
        // Checked when the call is made, so calls that arrive while a load is pending each start
        // their own chain of up to five attempts, and each chain adds at most one ad.
        if (adQueue.size() < 2) {
            loadWithRetry(context, 1, 5, new AdEventListener() {
                @Override
                public void onAdFailed() {
                    Log.e("RewardAd", "onRewardedAdFailedToLoad: ");
                }

                @Override
                public void onAdCompleted() {
                    Log.e("RewardAd", "onRewardedAdSucceedToLoad: ");
                }
            });
        }
    }

    /**
     * 带重试机制的加载
     */
    public final void loadWithRetry(final Context context, final int attempt, final int maxAttempts, final AdEventListener listener) {
        // attempt counts from 1, so maxAttempts is the number of loads tried. For example, attempt
        // 1 with maxAttempts 3 loads on attempts 1, 2 and 3, then calls onAdFailed on the fourth
        // call. If maxAttempts is below 1 the listener fails without any request.
        if (attempt > maxAttempts) {
            if (listener != null) {
                listener.onAdFailed();
            }
            return;
        }

        loadAdOnce(context, new AdEventListener() {
            @Override
            public void onAdFailed() {
                // Each failure waits two seconds before the next attempt, so three failed attempts
                // add six seconds of delay before onAdFailed is reported.
                runDelayed(() -> retryLoad(context, attempt, maxAttempts, listener), 2000L);
            }

            @Override
            public void onAdCompleted() {
                // The first success ends the chain; no further attempts are scheduled.
                if (listener != null) {
                    listener.onAdCompleted();
                }
            }
        });
    }
    /**
     * 重试加载
     */
    private void retryLoad(Context context, int attempt, int maxAttempts, AdEventListener listener) {
        // Raises the attempt number by one, which is what eventually ends the chain in
        // loadWithRetry.
        loadWithRetry(context, attempt + 1, maxAttempts, listener);
    }

    /**
     * 加载单个广告
     */
    public final void loadAdOnce(final Context context, final AdEventListener listener) {
        // Logged on every attempt, so each retry counts as a separate request-sent event.
        AdEventLogger.logRewardGlobalRequestSent();
        long t = System.currentTimeMillis();
        AdRequest adRequest = newRequestBuilder().build();
        RewardedAd.load(context, AdManager.getInstance().getConfig().getRewardAdUnitId(), adRequest,
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Log.e("RewardAd", "onAdFailedToLoad: ");
                        if (listener != null) {
                            listener.onAdFailed();
                        }
                    }

                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        super.onAdLoaded(rewardedAd);
                        Log.e("RewardAd", "onAdLoaded: ");
                        AdEventLogger.logRewardGlobalRequestSucceeded();
                        // Uses the same inclusive buckets as the banner, e.g. a 2500 ms load logs
                        // 2_3.
                        long dt = System.currentTimeMillis() - t;
                        if (dt >= 3000) AdEventLogger.logRewardRequestDuration3Plus();
                        else if (dt >= 2000) AdEventLogger.logRewardRequestDuration2_3();
                        else if (dt >= 1000) AdEventLogger.logRewardRequestDuration1_2();
                        else if (dt >= 500) AdEventLogger.logRewardRequestDuration0_5_1();
                        else AdEventLogger.logRewardRequestDuration0_0_5();
                        // The ad is appended at the tail, and showAd always takes the head, so the
                        // oldest queued ad is shown first.
                        adQueue.add(rewardedAd);
                        if (listener != null) {
                            listener.onAdCompleted();
                        }
                    }
                }
        );
    }

    public boolean tryShowAd(ActionCallback callback, Activity activity) {
        // The callback is stored before the enabled check, so it replaces any earlier one even
        // when this call returns false.
        this.callback = callback;
        if (enabled) {
            return showCachedOrRequest(activity);
        } else {
            return false;
        }
    }

    /**
     * 展示广告
     */
    public final void presentAd(final Activity activity, final AdLifecycleListener listener, final RewardedAd ad) {
        if (ad == null) {
            return;
        }
        // The content callback is attached before removal and show, so a refill through preloadAds
        // follows both closing and a failed show.
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Log.e("RewardAd", "onAdClicked: ");
            }


            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                Log.e("RewardAd", "onAdDismissedFullScreenContent: ");
                preloadAds(activity);
                if (listener != null) {
                    listener.onAdClosed();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                Log.e("RewardAd", "onAdFailedToShowFullScreenContent: ");
                preloadAds(activity);
                if (listener != null) {
                    listener.onAdFailed();
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();

            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
                Log.e("RewardAd", "onAdShowedFullScreenContent: ");
                AdEventLogger.logRewardRequestSucceededPlay();
            }

        });
        // The ad is removed before the adsDisabled check, so a suppressed show still uses up the
        // queued ad.
        adQueue.remove(ad);
        if (adsDisabled) {
            return;
        }

        ad.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                AdEventLogger.logRewardRequestSucceededUnlock();
                if (listener != null) {
                    listener.onRewardEarned();
                }
            }
        });
    }

    public void showAd(final Activity activity, final AdLifecycleListener listener, AdEventListener onDefLoaded) {

        // A one-element array so that the anonymous listener below can store the ad it picks.
        final RewardedAd[] ad = new RewardedAd[]{null};
        // onDefLoaded reports onAdCompleted when a cached ad is shown right away, and onAdFailed when a
        // load has to start. In the loading case, onAdCompleted may follow once the load finishes and
        // an ad is shown.
        if (adQueue.size() > 0) {
            AdEventLogger.logRewardCachePoolHasAd();
            // peek leaves the ad queued; presentAd removes it.
            ad[0] = adQueue.peek();
            if (ad[0] != null) {
                if (onDefLoaded != null) {
                    onDefLoaded.onAdCompleted();
                }
                presentAd(activity, listener, ad[0]);
                return;
            }
        }
        AdEventLogger.logRewardLoadingShown();
        if (onDefLoaded != null) {
            onDefLoaded.onAdFailed();
        }

        // Three attempts, so listener.onAdFailed is reported only after three failed loads and
        // their retry delays.
        loadWithRetry(activity, 1, 3, new AdEventListener() {
            @Override
            public void onAdFailed() {
                AdEventLogger.logRewardRequestFailedUnlock();
                if (listener != null) {
                    listener.onAdFailed();
                }
            }

            @Override
            public void onAdCompleted() {
                AdEventLogger.logRewardRequestLoadingSucceeded();
                if (adsDisabled) {
                    return;
                }
                if (adQueue.size() > 0) {
                    // peek takes the head, which may be an older ad that a concurrent preload
                    // added rather than the one just loaded.
                    ad[0] = adQueue.peek();
                    if (ad[0] != null) {
                        if (onDefLoaded != null) {
                            onDefLoaded.onAdCompleted();
                        }
                        presentAd(activity, listener, ad[0]);
                    }
                }
            }
        });
    }

    public final AdRequest.Builder newRequestBuilder() {
        return new AdRequest.Builder();
    }

    public void loadConfig(Context context) {
        enabled = AdManager.getInstance().getConfig().isEnabled();
        preloadEnabled = AdManager.getInstance().getConfig().isPreloadEnabled();
        autoLoadEnabled = AdManager.getInstance().getConfig().isAutoLoadEnabled();
    }

    public final void requestAd(Context context) {
        // Only a cached ad blocks a new load; a load already in flight does not, so repeated calls
        // can overlap.
        if (loadedAd != null) return;
        AdEventLogger.logInterstitialGlobalRequestSent();
        long t = System.currentTimeMillis();
        InterstitialAd.load(
                context,
                AdManager.getInstance().getConfig().getInterstitialAdUnitId(),
                newRequestBuilder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        loadedAd = null;
                        needsReload = true;
                        loadTime = 0L;
                        // retryCount goes from 0 to 5, so one request plus five retries gives six
                        // loads. retryCount then stays at 5, so later failures do not retry until
                        // a success resets it.
                        if (retryCount < 5) {
                            retryCount = retryCount + 1;
                            runDelayed(() -> requestAd(context), 2000L);
                        }
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        super.onAdLoaded(ad);
                        loadedAd = ad;
                        needsReload = false;
                        retryCount = 0;
                        loadTime = System.currentTimeMillis();
                        AdEventLogger.logInterstitialGlobalRequestSucceeded();
                        long dt = System.currentTimeMillis() - t;
                        if (dt >= 3000) AdEventLogger.logInterstitialRequestDuration3Plus();
                        else if (dt >= 2000) AdEventLogger.logInterstitialRequestDuration2_3();
                        else if (dt >= 1000) AdEventLogger.logInterstitialRequestDuration1_2();
                        else if (dt >= 500) AdEventLogger.logInterstitialRequestDuration0_5_1();
                        else AdEventLogger.logInterstitialRequestDuration0_0_5();
                        // Attached only when the ad has no callback yet, so each loaded ad gets
                        // these handlers once.
                        if (loadedAd.getFullScreenContentCallback() == null) {
                            loadedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent();
                                    if (callback != null)
                                        callback.onAction();
                                    // Dismissal clears the cache without requesting a new ad; the
                                    // next showCachedOrRequest or ensureLoaded starts that load.
                                    loadedAd = null;
                                    retryCount = 0;
                                    loadTime = 0L;
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    super.onAdFailedToShowFullScreenContent(adError);
                                    needsReload = true;
                                    if (callback != null)
                                        callback.onAction();
                                    loadedAd = null;
                                    retryCount = 0;
                                    loadTime = 0L;
                                    // Unlike dismissal, a failed show immediately requests a
                                    // replacement using the application context.
                                    requestAd(AppContextHolder.context);
                                }
                            });
                        }
                    }
                });
    }

    public final boolean showCachedOrRequest(Activity activity) {
        // 50 minutes is 3,000,000 ms; an ad loaded 51 minutes ago is dropped and a new load
        // starts, while one loaded 49 minutes ago is shown.
        if (loadedAd != null && (System.currentTimeMillis() - loadTime) > 50 * 60 * 1000) {
            // 广告已过期，丢弃后重新加载
            loadedAd = null;
            requestAd(AppContextHolder.context);
            return showFallback(activity);
        }
        if (loadedAd != null) {
            // Returns true right after show; the caller's callback runs later from the dismissal
            // or show-failure handler.
            loadedAd.show(activity);
            // Returns true right away. loadedAd stays set until the dismissal or show-failure
            // handler clears it.
            return true;
        }
        // With no cached ad, a load starts and the caller gets showFallback's result now, without
        // waiting for that load.
        requestAd(AppContextHolder.context);
        return showFallback(activity);
    }

    public void ensureLoaded(Context context) {
        if (loadedAd == null) {
            requestAd(context);
        }
    }

    public final boolean showFallback(Activity activity) {
        // Always false, so every path without a cached interstitial reports that nothing was
        // shown.
        return false;
    }

    public void release() {
        // Only drops the stored callback; queued rewarded ads and the cached interstitial are
        // kept.
        callback = null;
    }

}
