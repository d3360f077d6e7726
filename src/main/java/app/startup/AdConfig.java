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
    /** Whether the ad network starts for this build's channel (AdManager's initAdmob). */
    public boolean channel = true;
    /** The debug user group: ad calls are logged (AdManager's debug). */
    public boolean userGroup;
    /** Test ads on test devices (AdManager's useTestDevice). */
    public boolean debugMode;
}
