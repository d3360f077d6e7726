package app.billing;

import app.config.ConfigManager;

import java.io.File;

/**
 * Local files of the tutorial and resource screens.
 */
public class TutorialManager {
    public static final File bannerDir = new File(ConfigManager.filesDir, "ui/banner");

    /** Where a banner image of that name is kept once downloaded (it may not exist yet). */
    public static String resolveBannerPath(String name) {
        return new File(bannerDir, name).getPath();
    }
}
