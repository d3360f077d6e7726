/*
 * Places an AdMob banner in a RelativeLayout that the activity holds under a fixed resource id.
 * The banner is an anchored adaptive size with its height capped at 65 dp. loadOrRefresh is the
 * entry point: it checks that AdManager is initialized and that the container exists, then resumes
 * an existing view or calls loadBanner. loadBanner first asks GoogleBannerManager for a shared
 * view; if it gets none, it creates its own AdView, which stays hidden until adListener's
 * onAdLoaded. lastRequestTime and screenReported are shared by loadBanner and adListener for the
 * request-duration bucket and the once-per-handler screen event.
 */
package ads.banner;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import ads.AdEventLogger;
import ads.AdManager;
import ads.AdResourceIds;
import ads.reward.RewardAdManager;

/**
 * Banner广告处理类
 * 负责banner广告的创建、加载、显示和生命周期管理
 */
public class BannerAdHandler {

    public AdView adView; // banner广告视图组件
    public long lastRequestTime; // 记录最后一次广告请求的时间戳
    public Activity activity; // 关联的Activity上下文
    public AdSize adSize; // 广告尺寸大小
    public RelativeLayout container; // 包含banner广告的布局容器
    public boolean isLoaded;
    /**
     * Makes the per-screen shown event fire at most once per handler, whether the banner came from
     * the shared path in loadBanner or from onAdLoaded.
     */
    public boolean screenReported;

    /**
     * 构造函数
     * @param activity 关联的Activity上下文
     */
    public BannerAdHandler(Activity activity) {
        this.adSize = AdSize.BANNER; // 默认尺寸
        this.adView = null; // 初始化广告视图为空
        this.isLoaded = false; // 初始状态为未加载
        this.screenReported = false; // 初始状态为未报告界面显示
        // Stays null when the activity's layout has no view with this id; loadOrRefresh checks for
        // that before any loading.
        this.container = (RelativeLayout) activity.findViewById(AdResourceIds.adsLayoutId);
        this.activity = activity;
    }

    /**
     * 相对布局参数辅助创建
     */
    public final RelativeLayout.LayoutParams createLayoutParams(AdSize adSize) {
        // Sizes come in dp and are converted to pixels, so the view is exactly the ad's size and
        // centered in the container.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dpToPx(adSize.getWidth()), dpToPx(adSize.getHeight()));
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        return params;
    }

    public int dpToPx(float dp) {
        float density = AdManager.getInstance().getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 50 dp at density 2.75
        // gives 137.5 + 0.5 = 138 px.
        return (int) (dp * density + 0.5f);
    }

    public static int pxToDp(float px) {
        float density = AdManager.getInstance().getContext().getResources().getDisplayMetrics().density;
        // Truncates rather than rounds, e.g. 1080 px at density 2.75 gives 392.7, which becomes
        // 392 dp.
        return (int) (px / density);
    }

    public static int getScreenWidth() {
        return AdManager.getInstance().getContext().getResources().getDisplayMetrics().widthPixels;
    }

    public final AdSize createAdSize() {
        float width = container.getWidth();
        // The container reports width 0 before its first layout pass, so the full screen width is
        // used instead.
        if (width <= 0) width = getScreenWidth();
        int dp = pxToDp(width);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(AdManager.getInstance().getContext(), dp);
    }

    public final void applyAdSize(final AdView view) {
        try {
            adSize = createAdSize();
            if (adSize != null) {
                float aw = adSize.getWidth();
                float ah = adSize.getHeight();
                // Caps the height at 65 dp while keeping the aspect ratio, e.g. a 400x80 size
                // becomes (400/80*65)=325 wide by 65 high; a 392x61 size is kept as it is.
                if (ah > 65f) {
                    adSize = new AdSize((int) (aw / ah * 65f), 65);
                }
            } else {
                adSize = AdSize.BANNER;
            }
            // A view that already has a size, such as a shared one, keeps it; only the layout
            // params below follow the newly computed adSize.
            if (view.getAdSize() == null) {
                view.setAdSize(adSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while computing the size falls back to the standard BANNER size, so
            // layout params are still set below.
            adSize = AdSize.BANNER;
        }
        view.setLayoutParams(createLayoutParams(adSize));
    }

    public final void loadBanner() {
        if (adView == null) {
            AdView sharedBanner = GoogleBannerManager.getInstance().takeBanner(AdManager.getInstance().getConfig().getBannerAdUnitId());
            adView = sharedBanner;
            if (adView != null) {
                // Only a parentless shared view is attached and shown here. One that already has a
                // parent stays in adView, skips view creation below, and goes straight to loadAd.
                if (adView.getParent() == null) {
                    container.addView(adView);
                    applyAdSize(adView);
                    // A shared view is made visible at once and the method returns before any
                    // request, so no duration or request-sent event is logged for it.
                    adView.setVisibility(View.VISIBLE);
                    if (!screenReported) {
                        screenReported = true;
                        String cn = activity.getClass().getSimpleName();
                        if ("AlbumActivity".equals(cn)) {
                            AdEventLogger.logBannerAlbumShown();
                        } else if ("EditSaveActivity".equals(cn)) {
                            AdEventLogger.logBannerEditDoneShown();
                        } else if ("SaveActivity".equals(cn)) {
                            AdEventLogger.logBannerSelfieDoneShown();
                        } else if ("XTSettingActivity".equals(cn)) {
                            AdEventLogger.logBannerSettingsShown();
                        }
                    }
                    return;
                }
            }
        }
        // fallback create new if not available
        if (adView == null) {
            adView = new AdView(activity);
            container.addView(adView);
            adView.setAdUnitId(AdManager.getInstance().getConfig().getBannerAdUnitId());
            applyAdSize(adView);
            // Only views this handler creates get adListener, so success and duration logging
            // covers only their requests.
            adView.setAdListener(adListener);
            adView.setVisibility(View.INVISIBLE);
            AdEventLogger.logBannerGlobalRequestSent();
        }
        try {
            // Read by onAdLoaded to work out how long the request took.
            lastRequestTime = System.currentTimeMillis();
            adView.loadAd(RewardAdManager.getInstance().buildRequest());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // An OutOfMemoryError during the request is swallowed, leaving the view attached but
            // invisible with no request pending.
            System.gc();
        }
    }


    public final AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            super.onAdFailedToLoad(adError);
            // Only hides the view; nothing here schedules another request.
            adView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            adView.setVisibility(View.VISIBLE);
            AdEventLogger.logBannerGlobalRequestSucceeded();
            // dt picks one bucket, with each lower bound inclusive: 2999 ms logs 2_3, 1000 ms logs
            // 1_2, 499 ms logs 0_0_5.
            long dt = System.currentTimeMillis() - lastRequestTime;
            if (dt >= 3000) {
                AdEventLogger.logBannerRequestDuration3Plus();
            } else if (dt >= 2000) {
                AdEventLogger.logBannerRequestDuration2_3();
            } else if (dt >= 1000) {
                AdEventLogger.logBannerRequestDuration1_2();
            } else if (dt >= 500) {
                AdEventLogger.logBannerRequestDuration0_5_1();
            } else {
                AdEventLogger.logBannerRequestDuration0_0_5();
            }
            if (!screenReported) {
                screenReported = true;
                String cn = activity.getClass().getSimpleName();
                if ("AlbumActivity".equals(cn)) {
                    AdEventLogger.logBannerAlbumShown();
                } else if ("EditSaveActivity".equals(cn)) {
                    AdEventLogger.logBannerEditDoneShown();
                } else if ("SaveActivity".equals(cn)) {
                    AdEventLogger.logBannerSelfieDoneShown();
                } else if ("XTSettingActivity".equals(cn)) {
                    AdEventLogger.logBannerSettingsShown();
                }
            }
        }
    };

    public void resumeAd() {
        if (adView != null) {
            adView.destroy();
        }
    }

    public void pauseAd() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void loadOrRefresh() {
        if (!AdManager.getInstance().isInitialized()) {
            Log.e("BannerAdHandler", "AdManager没有完成初始化");
            return;
        }
        
        if (container == null) {
            Log.e("BannerAdHandler", "R.id.layout_admob_banner_ad为空!");
            return;
        }
        
        // An existing view is only resumed, not asked for a new ad.
        if (adView != null) {
            adView.resume();
        } else {
            loadBanner();
        }
    }

    /**
     * 设置banner广告尺寸
     * @param size 广告尺寸
     */
    public void setAdSize(AdSize size) {
        // Only stores the value; the next applyAdSize overwrites it with a computed size.
        adSize = size;
    }

    /**
     * 设置广告可见性
     * @param visibility
     */
    public void setVisibility2(int visibility) {
        // Sets both the container and the ad view to the same visibility.
        if (container != null) {
            container.setVisibility(visibility);
        }
        if (adView != null) {
            adView.setVisibility(visibility);
        }
    }
}
