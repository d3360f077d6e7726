package ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import ads.banner.GoogleBannerManager;
import ads.config.AdConfig;
import ads.reward.RewardAdManager;
import app.ads.callback.ActionCallback;
import app.ads.callback.AdMarker;
import app.ads.listener.AdEventListener;
import app.ads.listener.AdLifecycleListener;

/**
 * 广告管理器 AdManager
 * <p>
 * 1，初始化 MobileAds
 * 2，初始化 RewardAdManager、AdConfig，加载广告，展示广告
 */
public class AdManager {


    /**
     * config and context stay null until init runs.
     */
    public AdConfig config;
    public Context context;
    public boolean initialized = false;
    public boolean readyToLoad = false;
    public boolean loadStarted = false;

    public boolean autoLoad = false;

    /**
     * Created eagerly, so getInstance always returns this one object.
     */
    public final static AdManager instance = new AdManager();

    public static AdManager getInstance() {
        return instance;
    }

    public AdLoadListener listener;

    /**
     * Runs at most once. All four flags must hold, and loadStarted is never reset in this class,
     * so every later call returns early.
     */
    public void loadRewardAdOnce(Context context) {
        if (!initialized) return;
        if (loadStarted) return;
        if (!autoLoad) return;
        if (!readyToLoad) return;
        loadStarted = true;

        Log.e("RewardAd", "loadOnceRewardAd: ");
        RewardAdManager.getInstance().preloadAds(context);
    }

    public void showAd(Activity activity, AdLifecycleListener adLifecycleListener, AdEventListener adEventListener) {
        if (!initialized) return;
        // A null lifecycle listener silently skips the show. adEventListener is passed on without
        // a null check.
        if (adLifecycleListener == null) return;
        RewardAdManager.getInstance().showAd(activity, adLifecycleListener, adEventListener);
    }

    // 提供 Getter 方法来让外部类访问 config 和 context
    public AdConfig getConfig() {
        return config;
    }

    public Context getContext() {
        return context;
    }

    public void init(Context context, String appId, String rewardAdID, String interstitialAdID, String bannerUnitID, String nativeAdUnitID, String splashAdUnitID,
                     String appOpenAdUnitID, String appFeedbackEmail, String billingKey,
                     boolean initAdmob, boolean debug, boolean useTestDevice) {

        this.context = context;
        this.config = new AdConfig(context, appId, rewardAdID, interstitialAdID, bannerUnitID, nativeAdUnitID, splashAdUnitID,
                appOpenAdUnitID, billingKey, initAdmob, debug, useTestDevice);
        // 初始化 AdMob SDK
        try {
            // readyToLoad is set only in this AdMob callback, so without initAdmob
            // loadRewardAdOnce never loads.
            if (initAdmob) {
                //初始化 Admob 广告 SDK
                MobileAds.initialize(context, new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        //初始化完成的回调
                        readyToLoad = true;

                        // The listener can be notified twice, once here when AdMob finishes and
                        // once at the end of init.
                        if (listener != null) listener.onAdLoaded();

                    }
                });

                //Initialize Google Banner ad
                GoogleBannerManager.getInstance().init(context);

            }
            // Runs whether or not AdMob is enabled. Any Exception from it or the AdMob setup is
            // only printed.
            RewardAdManager.getInstance().loadConfig(context);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 设置初始化完成标识
            initialized = true;
        }

        // Set the listener before init, or this notification is missed.
        if (listener != null) listener.onAdLoaded();

    }

    public boolean isInitialized() {
        return initialized;
    }

    public void logError(String tag, String message) {
        Log.e(tag, message);
    }


    /**
     * The AdMarker argument is not read.
     */
    public boolean showNative(View view, AdMarker marker, final ActionCallback callback) {
        if (!initialized) return false;
        if (view == null) return false;
        // 检查 context 是否是 Activity 类型
        if (view.getContext() instanceof Activity) {
            // 将 context 强制转换为 Activity
            Activity activity = (Activity) view.getContext();

            // Only a view whose context is an Activity can show the ad. Any other context returns
            // false.
            return RewardAdManager.getInstance().tryShowAd(callback, activity);
        }
        return false;
    }

    //广告 release
    public void resumeAds() {

        if (!initialized) return;

        // Releases RewardAdManager state. Does nothing before init.
        RewardAdManager.getInstance().release();

    }

    public interface AdLoadListener {
        void onAdLoaded();
    }

    public void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    public void setListener(AdLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Forwarded regardless of the initialized flag.
     */
    public void setConsent(boolean disabledAds) {
        RewardAdManager.getInstance().setAdsDisabled(disabledAds);
    }

}
