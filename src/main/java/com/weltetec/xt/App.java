/*
 * Boots the app process: onCreate stores the application context, registers native libraries,
 * attaches analytics and starts MMKV, then runs initSdks from the consent callback. initSdks sets
 * up the SDK stack and ads, then moves native library loading and data preparation onto worker
 * threads through initNative and initBackgroundData. Three static volatile flags are shared with
 * the rest of the app: nativeLoaded drops to false when a native load fails, while
 * nativeInitialized and backgroundInitDone are raised by the worker threads when their steps
 * finish. Font scaling is pinned to 1, and memory callbacks are forwarded to Glide.
 */
package com.weltetec.xt;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.XtMainActivity;
import com.weltetec.xt.activity.cache.XTCacheActivity;
import com.weltetec.xt.bean.RewardAdConfig;
import com.weltetec.xt.model.EditStatus;
import com.prilaren.gp_delivery.GPDeliveryManager;
import com.prilaren.jni.cocohandle.CoCoHelper;
import com.prilaren.jni.exceptionhandle.ExceptionHelper2;
import com.tencent.mmkv.MMKV;

import core.app.BaseApplication;
import app.startup.device.AppConfig;
import lib.beauty.app.ConfigBuilder;
import app.analytics.AnalyticsManager;
import app.filter.pool.FilterPoolManager;
import app.beauty.menu.ActivityStack;
import lib.beauty.app.helper.ConsentHelper;
import app.beauty.menu.DialogHelper;
import app.beauty.menu.NoOpHelper;
import app.beauty.menu.SdkBridge;
import app.billing.CacheManager;
import app.billing.DemoModels;
import app.billing.Head3dFiles;
import app.billing.ReshapeCache;
import app.billing.SettingsStore;
import app.billing.VipManager;
import app.config.ConfigManager;
import app.config.NewTagManager;
import app.prefs.DebugConfig;
import app.prefs.FunctionDataStore;
import app.prefs.DraneTraStore;
import app.prefs.UserDataStore;
import app.util.DeviceInfo;
import app.util.FileLoader;
import app.util.MmkvPreferences;
import app.util.NetworkMonitor;
import app.util.ThreadUtils;
import app.startup.AppInitializer;
import lib.common.InitConfig;
import ads.AdManager;
import app.billing.EventReporter;
import app.nativelib.NativeLibRegistry;
import app.util.SharedPrefsManager;
import app.core.AppHelper;
import app.core.ShaderOptions;
import lib.common.setup.ShaderResult;
import lib.common.startup.AppStartupHelper;
import app.uninstall.UninstallState;
import lib.toast.core.ToastHelper;

public class App extends BaseApplication {

    /**依赖全局的 context */
    public static Context appContext;
    /* so 是否加载成功 */
    public static volatile boolean nativeLoaded = true;
    /**是否完成 native 初始化*/
    public static volatile boolean nativeInitialized = false;
    /**
     * Set only on the worker thread in initBackgroundData, after every preparation step has
     * returned; volatile so that main-thread readers see the update.
     */
    public static volatile boolean backgroundInitDone = false;

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        // Any non-default scale, e.g. 1.3 from the system font setting, is reset to 1 and written
        // back, so sp-sized text renders at its designed size; at the default scale the update is
        // skipped.
        if (configuration.fontScale != 1) {//非默认值
            configuration.fontScale = 1;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The registry, analytics and later SDK steps all receive appContext, so it must be set
        // first.
        appContext = getApplicationContext();
        NativeLibRegistry.init(appContext);
        AnalyticsManager.getInstance().attach(appContext);
        EventReporter.init(AnalyticsManager.getInstance());
        // MMKV starts before the consent check because a link failure there clears nativeLoaded,
        // which then skips the consent callback and with it initSdks.
        initMmkv();
        if (nativeLoaded) {
            // initSdks runs from this callback whatever consent value is passed, but only when
            // native libraries have linked so far.
            ConsentHelper.grantCallback(consent -> {
                onConsentResult(consent);
            });
        }
    }

    private void onConsentResult(Boolean consent) {
        initSdks();
    }

    public final void initSdks() {
        InitConfig config = ConfigBuilder.build(appContext);
        // A missing native symbol during AppInitializer setup is recorded in nativeLoaded but does
        // not stop the rest of initSdks.
        try {
            AppInitializer.initializeWithoutListener(appContext, config, new ShaderOptions() {
                @Override
                public void onResult(boolean keepSavedState, ShaderResult status) {
                }
            });
        } catch (UnsatisfiedLinkError error) {
            error.printStackTrace();
            nativeLoaded = false;
        }
        SdkBridge.startSdk(config);
        // 配置允许时加载激励广告
        AdManager.getInstance().setListener(() -> {
            RewardAdConfig rewardAdConfig = ConfigManager.getRewardAdConfig(false);
            if (rewardAdConfig != null && rewardAdConfig.shouldDisplayRewardAd()) {
                AdManager.getInstance().loadRewardAdOnce(appContext);
            }
        });

        AppHelper.enabled = false;

        // Only server type 0 switches AppHelper.useDefault to its default value; other types leave
        // it as it was.
        int serverType = DebugConfig.getServerType();
        if (serverType == 0) {
            AppHelper.useDefault = AppHelper.defaultValue;
        }
        GPDeliveryManager.IS_DEBUG_TEST = false;
        FileLoader.instance.init(appContext);
        // 初始化 吐司
        ToastHelper.init(this);

        VipManager.getInstance().init(this);

        // Native loading and data preparation both run asynchronously, so later code cannot assume
        // either has finished; the static flags report completion.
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

    public final void initBackgroundData() {
        // The steps run in this order on one worker thread; if one throws, the later steps and the
        // flag are not reached.
        ThreadUtils.runAsync(() -> {
            AnalyticsManager.getInstance().initialize(appContext);
            AppConfig.init();
            EditStatus.reset();
            FunctionDataStore.initCounters();
            DemoModels.initModels();
            ConfigManager.initConfig();
            SettingsStore.loadAll();
            Head3dFiles.prepareHead3d();
            NetworkMonitor.registerCallback();
            ReshapeCache.clearCache();
            NewTagManager.init();
            DraneTraStore.ensureOpen();
            backgroundInitDone = true;
            // Ad auto-loading and the reward-ad check run on the main thread, after
            // ConfigManager.initConfig has run above.
            ThreadUtils.runOnMainThread(() -> {
                AdManager.getInstance().setAutoLoad(true);
                RewardAdConfig rewardAdConfig = ConfigManager.getRewardAdConfig(false);
                if (rewardAdConfig != null && rewardAdConfig.shouldDisplayRewardAd()) {
                    AdManager.getInstance().loadRewardAdOnce(appContext);
                }
            });
        });
    }

    public final void initMmkv() {
        try {
            // Both preference wrappers receive the root directory that MMKV returns.
            String root = MMKV.initialize(this);
            MMKV.getRootDir();
            MmkvPreferences.rootDir = root;
            SharedPrefsManager.rootDir = root;
        } catch (UnsatisfiedLinkError error) {
            error.printStackTrace();
            nativeLoaded = false;
        }
    }

    public final void initNative() {
        ThreadUtils.runAsync(() -> {
            long startTime = System.currentTimeMillis();
            // nativeInitialized is set only when all four loads return; catching Error also covers
            // link failures, which clear nativeLoaded instead.
            try {
                GPDeliveryManager.INS.registerSoPath();
                NativeLibRegistry.loadFeatureLibrary("opencv_java4");
                CoCoHelper.ensureLoaded();
                ExceptionHelper2.ensureLoaded();
                nativeInitialized = true;
            } catch (Error error) {
                nativeLoaded = false;
                error.printStackTrace();
            }
            // Elapsed load time in milliseconds is logged whether or not loading succeeded.
            Log.e("===zzz", "init native bg ut:" + (System.currentTimeMillis() - startTime));
        });
    }

    public final void setupShortcut() {
        // adListener is an instance field, so it is already initialized by the time onCreate
        // reaches this call; the runnable opens the cache screen only from a top activity that is
        // still alive.
        UninstallState.start(R.mipmap.ic_launcher, adListener, () -> {
            Activity topActivity = ActivityStack.getTopActivity();
            if (topActivity != null && !topActivity.isFinishing() && !topActivity.isDestroyed()) {
                XTCacheActivity.start(topActivity, true);
            }
        });
    }

    /**
     * Callbacks from UninstallState; size reports pass true from the scan callbacks and false
     * after dismissal.
     */
    public final UninstallState.StepListener adListener = new UninstallState.StepListener() {
        @Override
        public void onScanStart() {
            ThreadUtils.runAsync(() -> {
                // Cache clearing and size measurement run off the main thread, then the total in
                // MB is handed back.
                CacheManager.clearAllCache();
                UninstallState.setResourceSize(CacheManager.getTotalSizeMb(), true);
            });
        }

        @Override
        public void onScanDone() {
            ThreadUtils.runAsync(() -> {
                CacheManager.clearCache();
                CacheManager.calcSize(size -> UninstallState.setCacheSize(size, true));
            });
        }

        @Override
        public void onCleanStart() {
            DeviceInfo.exitProcess();
        }

        @Override
        public void onCleanDone() {
            // 设置已享受广告去除时间
            UserDataStore.putLong("REMOVE_AD_TIME", System.currentTimeMillis());
            // The timestamp is stored before onResultShown, so it is recorded even when no live
            // activity is available for navigation.
            onResultShown();
        }

        @Override
        public void onResultShown() {
            Activity topActivity = ActivityStack.getTopActivity();
            // Navigation is skipped when there is no top activity or when it is finishing or
            // destroyed.
            if (topActivity == null || topActivity.isFinishing() || topActivity.isDestroyed()) {
                return;
            }
            XtMainActivity.launchClearTop(topActivity, true);
            ActivityStack.finishActivity(XtMainActivity.class);
        }

        @Override
        public void onDismissed() {
            CacheManager.calcSize(size -> UninstallState.setCacheSize(size, false));
            ThreadUtils.runAsync(() -> {
                UninstallState.setResourceSize(CacheManager.getTotalSizeMb(), false);
            });
        }
    };

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // On low memory the Glide memory cache is cleared; on trim it is reduced according to the
        // level the system passes.
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
    }
}
