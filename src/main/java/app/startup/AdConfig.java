package app.startup;

/**
 * The ad service settings that SdkBridge hands to AdManager.
 */
public class AdConfig {
    public String appId = "";
    public String appKey = "";
    public String bannerId = "";
    public String interstitialId = "";
    public String rewardedId = "";
    public String nativeId = "";
    public String splashId = "";
    public String openAdId = "";
    public String rewardedInterstitialId = "";
    public String channel = "";
    public String userGroup = "";
    public boolean debugMode;
}
