/*
 * Forwards startup, resume and native-ad calls to the AdManager singleton.
 */
package app.beauty.menu;

import android.view.View;

import com.weltetec.xt.App;

import app.startup.AdConfig;
import ads.AdManager;

public class SdkBridge {

    public static void release() {
        AdManager.getInstance().resumeAds();
    }

    public static void startSdk(AdConfig adConfig) {
        // Passes the application context and every AdConfig field in one init call; adConfig must
        // be non-null.
        AdManager.getInstance().init(App.appContext, adConfig.appId, adConfig.appKey, adConfig.bannerId, adConfig.interstitialId, adConfig.rewardedId, adConfig.nativeId, adConfig.splashId, adConfig.openAdId, adConfig.rewardedInterstitialId, adConfig.channel, adConfig.userGroup, adConfig.debugMode);
    }

    public static boolean postToView(View view, Runnable runnable) {
        // A null runnable stays null, otherwise it is wrapped in a lambda; the result is whatever
        // showNative returns.
        return AdManager.getInstance().showNative(view, null, runnable != null ? (() -> runnable.run()) : null);
    }
}
