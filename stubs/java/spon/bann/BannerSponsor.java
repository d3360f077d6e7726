package spon.bann;

import android.app.Activity;

/**
 * Stand-in for an outside sponsored-banner SDK hook (spon.bann.BannerSponsor) that the home screen
 * attaches to itself. No ad service can be reached here, so no banner is added.
 */
public class BannerSponsor {
    public static void attach(Activity activity) {
    }
}
