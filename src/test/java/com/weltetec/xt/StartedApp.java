package com.weltetec.xt;

import com.prilaren.gp_delivery.GPDeliveryManager;
import com.prilaren.utils.EncryptShaderUtil;
import com.weltetec.xt.bean.RewardAdConfig;

import ads.AdManager;
import app.analytics.AnalyticsManager;
import app.beauty.menu.ActivityStack;
import app.beauty.menu.DialogHelper;
import app.beauty.menu.NoOpHelper;
import app.beauty.menu.SdkBridge;
import app.billing.EventReporter;
import app.billing.VipManager;
import app.config.ConfigManager;
import app.core.AppHelper;
import app.feedback.FeedbackManager;
import app.filter.pool.FilterPoolManager;
import app.nativelib.NativeLibRegistry;
import app.prefs.DebugConfig;
import app.prefs.DraneTraStore;
import app.startup.ShaderConfig;
import app.util.AppContextHolder;
import app.util.FileLoader;
import jalrodex.core.JalroDexConfig;
import lib.beauty.app.ConfigBuilder;
import lib.common.InitConfig;
import lib.common.startup.AppStartupHelper;
import lib.toast.core.ToastHelper;

/**
 * The app as the tests and the start command run it: App's own start-up steps in App's order,
 * less the one that runs its integrity check. In App, onCreate reaches AppIntegrity.warmUp
 * through the consent callback, initSdks and AppInitializer.initialize; the check ends the
 * process unless the app is signed with one of its known certificates, which this build is not.
 * So this runs onCreate's steps, AppInitializer.initialize's steps but warmUp, and the rest of
 * initSdks; nothing answers the check in its place.
 */
public class StartedApp extends App {

    @Override
    public void onCreate() {
        appContext = getApplicationContext();
        NativeLibRegistry.init(appContext);
        AnalyticsManager.getInstance().attach(appContext);
        EventReporter.init(AnalyticsManager.getInstance());
        initMmkv();
        // App waits for the consent answer here; its stand-in answers at once.
        if (nativeLoaded) {
            startSdks();
        }
    }

    /** App.initSdks with AppInitializer.initialize's steps in line, warmUp left out. */
    private void startSdks() {
        InitConfig config = ConfigBuilder.build(appContext);
        AppContextHolder.context = appContext;
        EncryptShaderUtil.instance.init(appContext);
        ShaderConfig.loadShaders();
        AppHelper.getInstance().init(config.userId, config.appKey, config.channel, null, (keepSavedState, status) -> {
        });
        FeedbackManager.getInstance().initialize(config.feedbackKey, config.versionType);
        JalroDexConfig.getInstance().setUserId(config.userId);

        SdkBridge.startSdk(config);
        AdManager.getInstance().setListener(() -> {
            RewardAdConfig rewardAdConfig = ConfigManager.getRewardAdConfig(false);
            if (rewardAdConfig != null && rewardAdConfig.shouldDisplayRewardAd()) {
                AdManager.getInstance().loadRewardAdOnce(appContext);
            }
        });
        AppHelper.enabled = false;
        if (DebugConfig.getServerType() == 0) {
            AppHelper.useDefault = AppHelper.defaultValue;
        }
        GPDeliveryManager.IS_DEBUG_TEST = false;
        FileLoader.instance.init(appContext);
        ToastHelper.init(this);
        VipManager.getInstance().init(this);
        initNative();
        initBackgroundData();
        setupShortcut();
        DialogHelper.showDialog();
        ActivityStack.register(this);
        NoOpHelper.noop();
        FilterPoolManager.getInstance().init(this);
        AppStartupHelper.init(false, this);
        DraneTraStore.incrementLaunchCount();
    }
}
