package lib.common;

import app.startup.AppConfig;

/**
 * The start-up settings App builds once (ConfigBuilder) and hands to AppInitializer and SdkBridge.
 */
public class InitConfig extends AppConfig {
}
