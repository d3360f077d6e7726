package ads.reward;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import d.i.a.b.a.c0.a_2;
import d.i.a.b.a.e_2;
import d.i.a.b.a.h0.d_2;
import d.i.a.b.a.i_2;
import d.i.a.b.a.j_2;
import d.i.a.b.a.n_2;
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

    public static final RewardAdManager instance = new RewardAdManager();
    public static Handler mainHandler;

    public boolean enabled = true; // 是否启用广告
    public boolean preloadEnabled = true;
    public boolean autoLoadEnabled = true;

    /**
     * Loaded rewarded ads are appended at the tail and shown from the head, so the oldest is used
     * first. preloadAds tops it up only while it holds fewer than two.
     */
    public final Deque<d.i.a.b.a.h0.c_2> adQueue = new ConcurrentLinkedDeque<>(); // 广告队列
    public boolean adsDisabled = false; // 广告是否禁用

    public a_2 loadedAd = null; // 已加载的插屏广告
    public boolean needsReload; // 是否需要重新加载
    /**
     * retryCount caps interstitial load retries at five and goes back to zero on a successful load
     * or on dismissal. loadTime is the success time in milliseconds and is reset to zero after a
     * failed load or a dismissal.
     */
    public volatile Integer retryCount = 0; // 重试次数
    public volatile Long loadTime = 0L; // 加载时间戳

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
        // The handler is created lazily on the main looper, so delayed tasks, including retries,
        // always run on the main thread whatever thread calls this.
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(task, delayMs);
    }

    public void setAdsDisabled(boolean disabled) {
        this.adsDisabled = disabled;
    }

    public e_2 buildRequest() {
        return newRequestBuilder().c();
    }

    /**
     * 预加载广告
     */
    public void preloadAds(Context context) {
        // Loads only while fewer than two ads are cached. Each call adds at most one ad, trying up
        // to five times.
        if (adQueue.size() < 2) {
            loadWithRetry(context, 1, 5, new AdEventListener() {
                @Override
                public void onFailed() {
                    Log.e("RewardAd", "onRewardedAdFailedToLoad: ");
                }

                @Override
                public void onSuccess() {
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
        // 1 with maxAttempts 3 loads on attempts 1, 2 and 3, then calls onFailed on the fourth
        // call. If maxAttempts is below 1 the listener fails without any request.
        if (attempt > maxAttempts) {
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        loadAdOnce(context, new AdEventListener() {
            @Override
            public void onFailed() {
                // Each failure waits two seconds before the next attempt, so three failed attempts
                // add six seconds of delay before onFailed is reported.
                runDelayed(() -> retryLoad(context, attempt, maxAttempts, listener), 2000L);
            }

            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        });
    }
    /**
     * 重试加载
     */
    private void retryLoad(Context context, int attempt, int maxAttempts, AdEventListener listener) {
        loadWithRetry(context, attempt + 1, maxAttempts, listener);
    }

    /**
     * 加载单个广告
     */
    public final void loadAdOnce(final Context context, final AdEventListener listener) {
        AdEventLogger.logRewardGlobalRequestSent();
        // The start time feeds the duration bucket logged on success. Failures log no duration.
        long t = System.currentTimeMillis();
        e_2 adRequest = newRequestBuilder().c();
        d.i.a.b.a.h0.c_2.b(context, AdManager.getInstance().getConfig().getRewardAdUnitId(), adRequest,
                new d_2() {
                    @Override
                    public void onAdFailedToLoad(j_2 loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Log.e("RewardAd", "onAdFailedToLoad: ");
                        if (listener != null) {
                            listener.onFailed();
                        }
                    }

                    @Override
                    public void onAdLoaded(d.i.a.b.a.h0.c_2 rewardedAd) {
                        super.onAdLoaded(rewardedAd);
                        Log.e("RewardAd", "onAdLoaded: ");
                        AdEventLogger.logRewardGlobalRequestSucceeded();
                        // Lower bounds are inclusive: 499 ms falls in 0 to 0.5, 500 ms in 0.5 to
                        // 1, and 3000 ms or more in 3+.
                        long dt = System.currentTimeMillis() - t;
                        if (dt >= 3000) AdEventLogger.logRewardRequestDuration3Plus();
                        else if (dt >= 2000) AdEventLogger.logRewardRequestDuration2_3();
                        else if (dt >= 1000) AdEventLogger.logRewardRequestDuration1_2();
                        else if (dt >= 500) AdEventLogger.logRewardRequestDuration0_5_1();
                        else AdEventLogger.logRewardRequestDuration0_0_5();
                        // The ad is queued before the listener is told, so showAd's success path
                        // can peek it from the queue.
                        adQueue.add(rewardedAd);
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }
                }
        );
    }

    public boolean tryShowAd(ActionCallback callback, Activity activity) {
        // The callback is stored even when ads are off. The interstitial dismissal handler reads
        // this field, so it must be set before showing.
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
    public final void presentAd(final Activity activity, final AdLifecycleListener listener, final d.i.a.b.a.h0.c_2 ad) {
        // A null ad does nothing, and the listener gets no callback.
        if (ad == null) {
            return;
        }
        ad.c(new i_2() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                Log.e("RewardAd", "onAdClicked: ");
            }


            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                Log.e("RewardAd", "onAdDismissedFullScreenContent: ");
                // Dismissal and show failure both refill the queue. This does nothing while two or
                // more ads are still cached.
                preloadAds(activity);
                if (listener != null) {
                    listener.onDismissed();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(d.i.a.b.a.a_2 adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                Log.e("RewardAd", "onAdFailedToShowFullScreenContent: ");
                preloadAds(activity);
                if (listener != null) {
                    listener.onFailed();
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
        // The ad is removed before it is shown, so later peeks in showAd do not return it again.
        // The callbacks above are attached first.
        adQueue.remove(ad);
        // When ads are disabled the ad has already left the queue and is dropped without being
        // shown. The listener gets no callback.
        if (adsDisabled) {
            return;
        }

        ad.d(activity, new n_2() {
            @Override
            public void a(d.i.a.b.a.h0.b_2 rewardItem) {
                AdEventLogger.logRewardRequestSucceededUnlock();
                if (listener != null) {
                    listener.onRewarded();
                }
            }
        });
    }

    public void showAd(final Activity activity, final AdLifecycleListener listener, AdEventListener onDefLoaded) {

        // A single-element array lets the anonymous listener below assign the ad it picks.
        final d.i.a.b.a.h0.c_2[] ad = new d.i.a.b.a.h0.c_2[]{null};
        // onDefLoaded reports onSuccess when a cached ad is shown right away, and onFailed when a
        // load has to start. In the loading case, onSuccess may follow once the load finishes and
        // an ad is shown.
        if (adQueue.size() > 0) {
            AdEventLogger.logRewardCachePoolHasAd();
            ad[0] = adQueue.peek();
            if (ad[0] != null) {
                if (onDefLoaded != null) {
                    onDefLoaded.onSuccess();
                }
                presentAd(activity, listener, ad[0]);
                return;
            }
        }
        AdEventLogger.logRewardLoadingShown();
        if (onDefLoaded != null) {
            onDefLoaded.onFailed();
        }

        // This fallback load gets three attempts, against five for preloading. On success it shows
        // the queue head, which can be an older cached ad rather than the one just loaded.
        loadWithRetry(activity, 1, 3, new AdEventListener() {
            @Override
            public void onFailed() {
                AdEventLogger.logRewardRequestFailedUnlock();
                if (listener != null) {
                    listener.onFailed();
                }
            }

            @Override
            public void onSuccess() {
                AdEventLogger.logRewardRequestLoadingSucceeded();
                // The disabled check runs after the load, so the newly loaded ad stays cached for
                // later.
                if (adsDisabled) {
                    return;
                }
                if (adQueue.size() > 0) {
                    ad[0] = adQueue.peek();
                    if (ad[0] != null) {
                        if (onDefLoaded != null) {
                            onDefLoaded.onSuccess();
                        }
                        presentAd(activity, listener, ad[0]);
                    }
                }
            }
        });
    }

    public final e_2.a_2 newRequestBuilder() {
        return new e_2.a_2();
    }

    public void loadConfig(Context context) {
        enabled = AdManager.getInstance().getConfig().isEnabled();
        preloadEnabled = AdManager.getInstance().getConfig().isPreloadEnabled();
        autoLoadEnabled = AdManager.getInstance().getConfig().isAutoLoadEnabled();
    }

    public final void requestAd(Context context) {
        // At most one interstitial is held, and no request is made while one is loaded.
        if (loadedAd != null) return;
        AdEventLogger.logInterstitialGlobalRequestSent();
        long t = System.currentTimeMillis();
        a_2.c(
                context,
                AdManager.getInstance().getConfig().getInterstitialAdUnitId(),
                newRequestBuilder().c(),
                new d.i.a.b.a.c0.b_2() {
                    @Override
                    public void onAdFailedToLoad(j_2 loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        loadedAd = null;
                        needsReload = true;
                        loadTime = 0L;
                        // Retries up to five times, two seconds apart. After that, failed requests
                        // schedule no more retries until a success or a dismissal resets the
                        // count.
                        if (retryCount < 5) {
                            retryCount = retryCount + 1;
                            runDelayed(() -> requestAd(context), 2000L);
                        }
                    }

                    @Override
                    public void onAdLoaded(a_2 ad) {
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
                        if (loadedAd.a() == null) {
                            loadedAd.d(new i_2() {
                                @Override
                                public void onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent();
                                    if (callback != null)
                                        callback.onAdClosed();
                                    // Clearing loadedAd after dismissal makes the next
                                    // showCachedOrRequest request a fresh ad.
                                    loadedAd = null;
                                    retryCount = 0;
                                    loadTime = 0L;
                                }

                                @Override
                                public void onAdFailedToShowFullScreenContent(d.i.a.b.a.a_2 adError) {
                                    super.onAdFailedToShowFullScreenContent(adError);
                                    needsReload = true;
                                }
                            });
                        }
                    }
                });
    }

    public final boolean showCachedOrRequest(Activity activity) {
        // A cached interstitial is dropped 50 minutes after loading: 50 * 60 * 1000 = 3,000,000 ms
        // since loadTime.
        if (loadedAd != null && (System.currentTimeMillis() - loadTime) > 50 * 60 * 1000) {
            // 广告已过期，丢弃后重新加载
            loadedAd = null;
            requestAd(AppContextHolder.context);
            return showFallback(activity);
        }
        if (loadedAd != null) {
            loadedAd.f(activity);
            // Returns true right away. loadedAd stays set until the dismissal handler clears it.
            return true;
        }
        requestAd(AppContextHolder.context);
        return showFallback(activity);
    }

    public void ensureLoaded(Context context) {
        if (loadedAd == null) {
            requestAd(context);
        }
    }

    public final boolean showFallback(Activity activity) {
        return false;
    }

    public void release() {
        callback = null;
    }

}
