/*
 * Entry activity that records launch and network analytics, starts background asset downloads,
 * then waits for native initialization before routing the launch. onCreate stops early when the
 * activity is not the task root or App.nativeLoaded is false. Otherwise it runs the startup
 * bookkeeping and calls scheduleRetry, which polls retryLaunch every 100 ms until
 * App.nativeInitialized is set or the retry count runs out. routeLaunchIntent then dispatches on
 * the intent's data string. The shortcut ids open their feature directly, and a plain launch may
 * show a low-memory warning before opening the main screen or the camera.
 */
package com.weltetec.xt.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.camera.CameraActivity;
import com.prilaren.gp_delivery.GPDeliveryManager;
import com.prilaren.gp_delivery.assets.AssetsDeliveryManager;
import com.prilaren.uninstall.activity.UninstallActivity;

import app.startup.device.AppConfig;
import app.dialog.NoRemindDialog;
import app.dialog.NoticeDialog;
import app.dranetra.DraneTraHelper;
import app.beauty.menu.EditSessionStore;
import app.permission.MediaPermissions;
import app.billing.CartoonManager;
import app.billing.EventReporter;
import app.billing.SettingsStore;
import app.config.NoOpStubs;
import app.prefs.TemporaryStore;
import app.prefs.UserDataStore;
import app.gl.GlUtil;
import app.util.DateUtils;
import app.util.DeviceInfo;
import app.util.NetworkMonitor;
import app.util.SystemUiUtils;
import app.util.ThreadUtils;
import app.image.ImageLoader;
import app.storage.StorageUtils;
import app.delivery.DeliveryPrefs;

import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.PermissionUtils;

public class SplashActivity extends AppCompatActivity {

    /**
     * count is 0 for the first call from onCreate and grows by one for each 100 ms wait on native
     * initialization. The retry with count 21 finishes the activity, which is about 2.1 seconds
     * after the first attempt.
     */
    private void retryLaunch(int count) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (count > 20) {
            finish();
            return;
        }
        // A load failure is not retried. A notice is shown instead, and its confirm button
        // finishes the activity.
        if (!App.nativeLoaded) {
            new NoticeDialog(this).setMessage(getString(R.string.splash_failed_to_launch))
                    .setConfirmText(getString(R.string.pro_pass_ok))
                    .setListener(this::finish)
                    .show();
            return;
        }
        if (!App.nativeInitialized) {
            scheduleRetry(100L, count + 1);
            return;
        }
        // If no activity matches the routed intent, the exception is only printed, and the finish
        // calls after the failed start are not reached.
        try {
            routeLaunchIntent();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for EditSessionStore.loadCameraSnapshots. The camera opens whenever this activity
     * is still alive, whatever the success value.
     */
    private void launchCamera(Boolean success) {
        if (!isFinishing() && !isDestroyed()) {
            startActivity(new Intent(this, CameraActivity.class));
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Replaces the app's whole set of dynamic shortcuts on API 25 and above. Without the media
     * permissions the list stays empty, which removes any shortcuts published before. Each
     * shortcut relaunches this activity with a data string that routeLaunchIntent matches.
     * NEW_TASK and CLEAR_TASK make it start in a fresh task.
     */
    public final void createShortcuts() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            List<ShortcutInfo> infoList = new ArrayList<>();
            if (PermissionUtils.hasSelfPermissions(this, MediaPermissions.requiredPermissions)) {
                Intent magicIntent = new Intent();
                magicIntent.setAction(Intent.ACTION_VIEW);
                magicIntent.setClass(this, SplashActivity.class);
                magicIntent.setPackage("com.cherisher.face.beauty.editor");
                magicIntent.setData(Uri.parse("shortcut2"));
                magicIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ShortcutInfo magicShortcut = new ShortcutInfo.Builder(this, "shortcut2")
                        .setShortLabel(getString(R.string.shortcut_magic))
                        .setLongLabel(getString(R.string.shortcut_magic))
                        .setIcon(Icon.createWithResource(this, R.drawable.icon_magic))
                        .setIntent(magicIntent)
                        .build();
                infoList.add(magicShortcut);

                Intent makeupIntent = new Intent();
                makeupIntent.setAction(Intent.ACTION_VIEW);
                makeupIntent.setClass(this, SplashActivity.class);
                makeupIntent.setPackage("com.cherisher.face.beauty.editor");
                makeupIntent.setData(Uri.parse("shortcut3"));
                makeupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ShortcutInfo makeupShortcut = new ShortcutInfo.Builder(this, "shortcut3")
                        .setShortLabel(getString(R.string.shortcut_makeup))
                        .setLongLabel(getString(R.string.shortcut_makeup))
                        .setIcon(Icon.createWithResource(this, R.drawable.icon_makeup))
                        .setIntent(makeupIntent)
                        .build();
                infoList.add(makeupShortcut);
            }

            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
            if (shortcutManager != null) {
                shortcutManager.setDynamicShortcuts(infoList);
            }
        }
    }

    /**
     * Asset downloads start only on Wi-Fi. Off Wi-Fi, a NetworkMonitor listener runs them on a
     * later change that finds Wi-Fi connected.
     */
    public final void startDownloads() {
        Runnable runnable = () -> {
            DeliveryPrefs.advanceAssetsChecked = true;
            // When available storage is at least this fixed threshold, the resource and body pack
            // names go to replaceAddFirstDeliveryTask before the download check starts.
            if (DeviceInfo.getAvailableStorage() >= 25769803776L) {
                GPDeliveryManager.INS.replaceAddFirstDeliveryTask(GPDeliveryManager.INS.getResourcePackName());
                GPDeliveryManager.INS.replaceAddFirstDeliveryTask(GPDeliveryManager.INS.getBodyPackName());
            }
            GPDeliveryManager.INS.checkStartDownload();
            AssetsDeliveryManager.getInstance().ensureCurrentAssets();
        };
        if (NetworkMonitor.isWifiConnected()) {
            runnable.run();
        } else {
            NetworkMonitor.addListener(connected -> {
                if (NetworkMonitor.isWifiConnected()) {
                    runnable.run();
                }
            });
        }
    }

    /**
     * Sends the network-type events only while the NETWORK_TYPE2 flag is unset, and sets the flag
     * afterwards.
     */
    public final void reportNetworkType() {
        if (!UserDataStore.getBoolean("NETWORK_TYPE2", false)) {
            if (!NetworkMonitor.isConnected()) {
                EventReporter.reportNoNetwork();
            }
            if (NetworkMonitor.isWifiConnected()) {
                EventReporter.reportWifiNetwork();
            } else if (NetworkMonitor.isMobileConnected()) {
                EventReporter.reportMobileNetwork();
            } else {
                EventReporter.reportOtherNetwork();
            }
            UserDataStore.putBoolean("NETWORK_TYPE2", true);
        }
    }

    /**
     * Startup bookkeeping run from onCreate. It updates a stored launch counter, sends the
     * first-enter and sendCountryGA events at most once each, publishes shortcuts and starts
     * polling.
     */
    public final void onAppEntered() {
        // enter_app_time counts the launches that reach this point, so 0 in a fresh store becomes
        // 1 on the first launch.
        int enterAppTime = UserDataStore.getInt("enter_app_time", 0) + 1;
        UserDataStore.putInt("enter_app_time", enterAppTime);
        if (DeliveryPrefs.getInstance().isFirstEnter()) {
            EventReporter.reportFirstEnter();
            DeliveryPrefs.getInstance().markFirstEnterDone();
        }
        reportNetworkType();
        createShortcuts();
        DraneTraHelper.startPolling();
        CartoonManager.fetchUploadDomain(null);

        // The flag is written before the event is sent, so later launches skip this block.
        if (!TemporaryStore.readBoolean("sendCountryGA", false)) {
            TemporaryStore.writeBoolean("sendCountryGA", true);
            if (NoOpStubs.returnFalse()) {
                EventReporter.reportCountryMatched();
            } else {
                EventReporter.reportCountryUnmatched();
            }
        }
    }

    /**
     * Every launch attempt is posted to the main thread, so retryLaunch and routing always run
     * there.
     */
    public final void scheduleRetry(long delayMillis, int currentCount) {
        ThreadUtils.runOnMainThreadDelayed(() -> retryLaunch(currentCount), delayMillis);
    }

    public final void emptyHook() {
    }

    /**
     * Shortcut data strings 1 to 3 start their feature and then reach the shared finish at the
     * end. shortcut4 and the default branch return early because they finish through their own
     * callbacks or dialogs.
     */
    public final void routeLaunchIntent() {
        String url = getIntent().getDataString();
        if ("shortcut1".equals(url)) {
            Intent intent = new Intent(this, UninstallActivity.class);
            startActivity(intent);
        } else if ("shortcut2".equals(url)) {
            AlbumActivity.openRecommendedFeature(this);
        } else if ("shortcut3".equals(url)) {
            AlbumActivity.openRecommendedImageFeature(this);
        } else if ("shortcut4".equals(url)) {
            requestCameraLaunch();
            return;
        } else {
            int doyWeek = DateUtils.currentWeekOfYear();
            long available = StorageUtils.getAvailableMemory(this);
            // Divides by 1024 three times. For example, 402653184 gives 0.375, which is below 0.5,
            // so lowMemory is true.
            float gbAvailable = available / 1024f / 1024f / 1024F;
            int times = UserDataStore.getLowMemoryTipCounter();
            boolean lowMemory = gbAvailable < 0.5f;
            // The tip needs the setting enabled, deviceLevel above 1, low memory and a zero
            // counter. It also needs either fewer than two tips counted in the stored week, or a
            // current week different from that stored week.
            boolean canShowLowMemory = UserDataStore.isLowMemoryTipEnabled() && AppConfig.deviceLevel > 1
                    && lowMemory && times == 0
                    && (UserDataStore.getWeeklyTipCount() < 2 || doyWeek != UserDataStore.getLastTipWeek());
            if (canShowLowMemory) {
                NoRemindDialog dialog = new NoRemindDialog(this);
                dialog.setListener(new NoRemindDialog.ChoiceListener() {
                    @Override
                    public void onNoRemind() {
                        XtMainActivity.launchClearTop(SplashActivity.this, true);
                        SplashActivity.this.overridePendingTransition(0, 0);
                        SplashActivity.this.finish();
                        UserDataStore.setLowMemoryTipEnabled(false);
                        EventReporter.reportMemoryWarningCancel();
                    }

                    @Override
                    public void onClose() {
                        XtMainActivity.launchClearTop(SplashActivity.this, true);
                        SplashActivity.this.overridePendingTransition(0, 0);
                        SplashActivity.this.finish();
                        EventReporter.reportMemoryWarningAccept();
                    }
                });
                dialog.show();
                // The total and weekly counts are updated right after showing. A new week restarts
                // the weekly count at 1.
                int warningTime = UserDataStore.getTotalTipCount();
                UserDataStore.setTotalTipCount(warningTime + 1);
                if (doyWeek != UserDataStore.getLastTipWeek()) {
                    UserDataStore.setWeeklyTipCount(1);
                } else {
                    UserDataStore.setWeeklyTipCount(UserDataStore.getWeeklyTipCount() + 1);
                }
                UserDataStore.setLastTipWeek(doyWeek);
                EventReporter.reportMemoryWarningShown();
                if (warningTime == 1) {
                    EventReporter.reportMemoryWarningFirst();
                }
            } else {
                if (SettingsStore.isCameraLaunchEnabled()) {
                    EventReporter.reportCameraShortcutLaunch();
                    requestCameraLaunch();
                } else {
                    EventReporter.reportNormalLaunch();
                    XtMainActivity.launchClearTop(this, true);
                    overridePendingTransition(0, 0);
                    finish();
                }
            }
            // The counter cycles modulo 5 on low-memory launches with deviceLevel above 1.
            // Starting at 0, the tip shows and the counter becomes 1, then 2, 3, 4 and 0 again, so
            // at most every fifth such launch can show it. A launch without low memory resets the
            // counter to 1.
            if (AppConfig.deviceLevel > 1 && lowMemory) {
                times++;
                UserDataStore.setLowMemoryTipCounter(times % 5);
            } else if (!lowMemory) {
                UserDataStore.setLowMemoryTipCounter(1);
            }
            return;
        }
        // Reached only by the shortcut1 to shortcut3 branches after their activity has started.
        overridePendingTransition(0, 0);
        finish();
    }

    public final void requestCameraLaunch() {
        EditSessionStore.loadCameraSnapshots(this::launchCamera);
    }

    /**
     * Every finish, including those from dialogs and callbacks, also suppresses the closing
     * animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SystemUiUtils.setImmersiveMode(this);
        // When launched on top of an existing task, this instance closes without any routing or
        // startup work.
        if (!isTaskRoot()) {
            overridePendingTransition(0, 0);
            finish();
            return;
        }
        // When App.nativeLoaded is false, startup stops here and the notice's confirm button
        // closes the activity.
        if (!App.nativeLoaded) {
            new NoticeDialog(this).setMessage("Failed to launch the app, please download Becoco App from Google Play.")
                    .setConfirmText(getString(R.string.pro_pass_ok))
                    .setListener(this::finish)
                    .show();
            return;
        }
        onAppEntered();
        ImageLoader.clearMemoryIfLowEnd();
        // GL info is collected off the main thread, and its return value is not used here.
        ThreadUtils.runInBackground(() -> GlUtil.getGlInfo(false));
        emptyHook();
        startDownloads();
        // The first launch attempt is posted with no delay and count 0.
        scheduleRetry(0L, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
