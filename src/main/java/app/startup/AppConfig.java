package app.startup;

import com.prilaren.feedback.VersionType;

/**
 * What AppInitializer needs to start the app's services, beside the ad settings.
 */
public class AppConfig extends AdConfig {
    public String userId = "";
    /** The store channel the app's services are told (AdConfig's channel is the ad switch). */
    public String channel = "";
    public String feedbackKey = "";
    public VersionType versionType = VersionType.VERSION_GP;
}
