package ads.config;

import android.content.Context;

/**
 * The ad unit ids and switches AdManager.init was given. Ads are enabled, preloaded and loaded
 * automatically only when AdMob is initialized.
 */
public class AdConfig {
    public final Context context;
    public final String appId;
    public final String rewardAdUnitId;
    public final String interstitialAdUnitId;
    public final String bannerAdUnitId;
    public final String nativeAdUnitId;
    public final String splashAdUnitId;
    public final String appOpenAdUnitId;
    public final String billingKey;
    public final boolean initAdmob;
    public final boolean debug;
    public final boolean useTestDevice;

    public AdConfig(Context context, String appId, String rewardAdUnitId, String interstitialAdUnitId,
                    String bannerAdUnitId, String nativeAdUnitId, String splashAdUnitId,
                    String appOpenAdUnitId, String billingKey, boolean initAdmob, boolean debug,
                    boolean useTestDevice) {
        this.context = context;
        this.appId = appId;
        this.rewardAdUnitId = rewardAdUnitId;
        this.interstitialAdUnitId = interstitialAdUnitId;
        this.bannerAdUnitId = bannerAdUnitId;
        this.nativeAdUnitId = nativeAdUnitId;
        this.splashAdUnitId = splashAdUnitId;
        this.appOpenAdUnitId = appOpenAdUnitId;
        this.billingKey = billingKey;
        this.initAdmob = initAdmob;
        this.debug = debug;
        this.useTestDevice = useTestDevice;
    }

    public String getRewardAdUnitId() {
        return rewardAdUnitId;
    }

    public String getInterstitialAdUnitId() {
        return interstitialAdUnitId;
    }

    public String getBannerAdUnitId() {
        return bannerAdUnitId;
    }

    public String getBannerId() {
        return bannerAdUnitId;
    }

    public boolean isEnabled() {
        return initAdmob;
    }

    public boolean isPreloadEnabled() {
        return initAdmob;
    }

    public boolean isAutoLoadEnabled() {
        return initAdmob;
    }
}
