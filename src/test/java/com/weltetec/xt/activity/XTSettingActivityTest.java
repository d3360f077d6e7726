package com.weltetec.xt.activity;

import static com.weltetec.xt.activity.EditSaveActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.cherisher.face.beauty.editor.R;
import com.tencent.mmkv.MMKV;
import com.weltetec.xt.App;
import com.weltetec.xt.activity.billing.XTBillingActivity;
import com.weltetec.xt.activity.cache.XTCacheActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.billing.SettingsStore;
import app.dialog.RateDialog;
import app.dialog.RemoveAdDialog;
import app.prefs.DraneTraStore;
import app.util.AppContextHolder;
import app.util.NetworkMonitor;

@RunWith(RobolectricTestRunner.class)
public class XTSettingActivityTest {

    @Before
    public void setUp() {
        AppContextHolder.context = ApplicationProvider.getApplicationContext();
        App.appContext = AppContextHolder.context;
        // the start-up steps the screen rests on (App.initMmkv)
        MMKV.initialize(AppContextHolder.context);
        EditSaveActivityTest.unpaidWithoutPass();
    }

    /** Home, then its settings button. */
    public static XTSettingActivity openFromHome() throws Exception {
        XtMainActivity home = Robolectric.buildActivity(XtMainActivity.class).setup().get();
        Thread.sleep(1100);
        home.settingsButton.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(XTSettingActivity.class, intent).setup().get();
    }

    /** The network comes up: the monitor (App registers it in its background start) hears it. */
    static void networkUp() {
        NetworkMonitor.registerCallback();
        ConnectivityManager connectivity = AppContextHolder.context.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
    }

    private static String opened(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    private static View onScreen(Activity activity, int id) {
        return activity.getWindow().getDecorView().findViewById(id);
    }

    @Test
    public void showsAnUnpaidUsersStateAndTheVipRowOpensTheSubscriptionPage() throws Exception {
        XTSettingActivity settings = openFromHome();

        assertEquals(View.GONE, settings.binding.clVipArea.getVisibility());
        assertEquals(View.VISIBLE, settings.binding.llVip.getVisibility());
        assertEquals(settings.getString(R.string.setting_join_vip), settings.binding.tvVip.getText().toString());
        // The consent stand-in asks for no privacy options, so the row stays away.
        assertEquals(View.GONE, settings.binding.llPrivacyOption.getVisibility());

        Thread.sleep(400);
        settings.binding.llVip.performClick();
        assertEquals(XTBillingActivity.class.getName(), opened(settings));
    }

    @Test
    public void aPermanentPassHolderIsOfferedRemoveAdsInsteadOfTheSubscription() throws Exception {
        DraneTraStore.setPermanentDraneTra(true);
        XTSettingActivity settings = openFromHome();

        assertEquals(settings.getString(R.string.setting_remove_ads), settings.binding.tvVip.getText().toString());
        assertEquals(View.GONE, settings.binding.llRestore.getVisibility());
        Thread.sleep(400);
        settings.binding.llVip.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RemoveAdDialog);
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void eachRowOpensWhatItNames() throws Exception {
        XTSettingActivity settings = openFromHome();

        settings.binding.llResourceCenter.performClick();
        assertEquals(XTCacheActivity.class.getName(), opened(settings));
        settings.binding.llCleanCache.performClick();
        assertEquals(XTCacheActivity.class.getName(), opened(settings));

        Thread.sleep(400);
        settings.binding.llShare.performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=" + settings.getPackageName()));

        Thread.sleep(400);
        settings.binding.llRateUs.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RateDialog);
    }

    @Test
    public void detectModeChoiceIsKeptAndShown() throws Exception {
        XTSettingActivity settings = openFromHome();
        SettingsStore.setDetectMode(0);
        settings.updateModeText();
        assertEquals(settings.getString(R.string.multi_body), settings.binding.tvMultiBody.getText().toString());

        Thread.sleep(400);
        settings.binding.clMultiBody.performClick();
        onScreen(settings, R.id.iv_single_select).performClick();
        onScreen(settings, R.id.tv_ok).performClick();

        assertEquals(1, SettingsStore.detectMode);
        assertEquals(settings.getString(R.string.single_mode), settings.binding.tvMultiBody.getText().toString());
    }

    @Test
    public void restoreSignsInAndASignedOutAccountReportsTheFailure() throws Exception {
        // a device with the Play Store and a network
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(AppContextHolder.context.getPackageManager()).installPackage(store);
        networkUp();
        XTSettingActivity settings = openFromHome();

        Thread.sleep(400);
        settings.binding.llRestore.performClick();
        onScreen(settings, R.id.tv_active).performClick();
        Intent signIn = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.getAction());

        assertNull(ShadowToast.getLatestToast());
        shadowOf(settings).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        waitFor(() -> ShadowToast.getLatestToast() != null);
        TextView message = (TextView) ShadowToast.getLatestToast().getView();
        assertEquals(settings.getString(R.string.restore_network_error), message.getText().toString());
    }
}
