package com.weltetec.xt.activity.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.cherisher.face.beauty.editor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.billing.VipManager;
import app.billing3.BillingManager;
import app.config.ConfigManager;
import app.config.DraneTraConfigManager;
import app.prefs.DraneTraStore;
import app.util.ClickThrottle;
import app.util.NetworkMonitor;

@RunWith(RobolectricTestRunner.class)
public class XTBillingActivityTest {
    private static String plan(String id, String price, long micros, String period) {
        return "{\"productId\":\"" + id + "\",\"type\":\"subs\",\"subscriptionOfferDetails\":[{\"offerIdToken\":\"o-" + id
                + "\",\"pricingPhases\":[{\"formattedPrice\":\"" + price + "\",\"priceAmountMicros\":" + micros
                + ",\"priceCurrencyCode\":\"USD\",\"billingPeriod\":\"" + period + "\",\"recurrenceMode\":1}]}]}";
    }

    @Before
    public void setUp() throws Exception {
        DraneTraStore.setPermanentDraneTra(false);
        BillingClient.clearStore();
        BillingClient.addProduct(plan(VipManager.YEARLY, "$29.99", 29990000, "P1Y"));
        BillingClient.addProduct(plan(VipManager.MONTHLY, "$5.99", 5990000, "P1M"));
        VipManager vip = VipManager.getInstance();
        vip.purchases = Collections.emptyMap();
        vip.products.clear();
        vip.inventoryLoaded = false;
        vip.freeVip = false;
        vip.init(ApplicationProvider.getApplicationContext());
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message)).getText().toString();
    }

    /** The subscription page as home's pro entry opens it (enter-from type 16). */
    private static XTBillingActivity openFromHome() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        Map<String, Object> extras = new HashMap<>();
        extras.put("KEY_ENTER_FROM_TYPE", 16);
        XTBillingActivity.start(home, extras);
        Intent intent = shadowOf(home).getNextStartedActivity();
        XTBillingActivity page = Robolectric.buildActivity(XTBillingActivity.class, intent).setup().get();
        idle();
        return page;
    }

    @Test
    public void pageShowsThePlansAndAPaidYearlyPlanMakesTheUserVip() throws Exception {
        XTBillingActivity page = openFromHome();
        assertEquals("$29.99 / year", page.binding.tvYearlyVipPrice.getText().toString());
        assertEquals("$5.99 / month", page.binding.tvMonthlyVipPrice.getText().toString());
        assertEquals("$2.50/month", page.binding.tvYearlyVipMonthPrice.getText().toString());
        assertEquals("Save 58%", page.binding.tvSaveDiscount.getText().toString());
        assertTrue(page.binding.flYearVipContainer.isSelected());

        // The user pays on Play's sheet: Play hands back the new purchase, signed with the key the test gives.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String json = "{\"productId\":\"" + VipManager.YEARLY + "\",\"purchaseToken\":\"t1\",\"purchaseState\":0,\"acknowledged\":false}";
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(json.getBytes());
        BillingClient.answerNextFlow(0, new Purchase(json, Base64.getEncoder().encodeToString(signature.sign())));
        BillingManager.base64Key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        page.binding.tvBtnBuyContinue.performClick();
        idle();

        assertEquals(page.getString(R.string.pay_success), toast());
        assertTrue(page.isFinishing());
        assertTrue(VipManager.getInstance().isVip());
    }

    @Test
    public void failedOrCancelledPurchaseStaysUnpaid() {
        XTBillingActivity page = openFromHome();
        page.binding.tvBtnBuyContinue.performClick();
        idle();
        assertEquals(page.getString(R.string.pay_fail_when_failed), toast());

        page.binding.llMonthVipContainer.performClick();
        BillingClient.answerNextFlow(1, null);
        page.binding.tvBtnBuyContinue.performClick();
        idle();
        assertEquals(page.getString(R.string.pay_fail_when_cancel), toast());

        assertFalse(page.isFinishing());
        assertFalse(VipManager.getInstance().isVip());
    }

    /** The system reports the network up to the callback the app's start registers. */
    private static void networkUp() throws InterruptedException {
        ConnectivityManager manager = ApplicationProvider.getApplicationContext().getSystemService(ConnectivityManager.class);
        for (int i = 0; i < 300 && shadowOf(manager).getNetworkCallbacks().isEmpty(); i++) {
            Thread.sleep(10);
        }
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(manager.getActiveNetwork());
        }
    }

    // Restore signs in to ask the server for a pro pass: the sign-in answers signed out, so nothing is restored.
    @Test
    public void restoreWithoutASignedInAccountRestoresNothing() throws Exception {
        networkUp();
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        shadowOf(ApplicationProvider.getApplicationContext().getPackageManager()).installPackage(play);
        XTBillingActivity page = openFromHome();
        ClickThrottle.lastCheckedTime = 0;
        page.binding.tvRestore.performClick();
        page.getWindow().getDecorView().findViewById(R.id.tv_active).performClick();
        Intent signIn = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(signIn, Activity.RESULT_CANCELED, new Intent());
        idle();

        assertEquals(page.getString(R.string.restore_network_error), toast());
        assertFalse(DraneTraStore.hasPermanentDraneTra());
        assertFalse(VipManager.getInstance().isFeatureOpen());
    }

    // From the camera's pro gate (type 18) a reward ad may unlock the edit, where the server's configs offer one.
    @Test
    public void rewardAdThatCannotLoadOfflineSaysSo() throws Exception {
        File proPass = new File(ConfigManager.configDir, "pro_pass_config.json");
        File reward = new File(ConfigManager.configDir, "reward_ad_config.json");
        ConfigManager.configDir.mkdirs();
        Files.write(proPass.toPath(), "{\"showDraneTra\":false}".getBytes(StandardCharsets.UTF_8));
        Files.write(reward.toPath(), "{\"open\":true,\"versionCode\":100}".getBytes(StandardCharsets.UTF_8));
        ConfigManager.putConfigInt("draneTraConfigVersion", 1);
        DraneTraConfigManager.getInstance().loadConfig();
        ConfigManager.getRewardAdConfig(true);
        try {
            Activity camera = Robolectric.buildActivity(Activity.class).setup().get();
            Map<String, Object> extras = new HashMap<>();
            extras.put("KEY_ENTER_FROM_TYPE", 18);
            XTBillingActivity.start(camera, extras);
            XTBillingActivity page = Robolectric.buildActivity(XTBillingActivity.class, shadowOf(camera).getNextStartedActivity()).setup().get();
            assertEquals(View.VISIBLE, page.binding.clEditForFree.getVisibility());

            NetworkMonitor.setNetworkAvailable(false);
            ClickThrottle.lastCheckedTime = 0;
            page.binding.clEditForFree.performClick();
            idle();
            assertEquals(page.getString(R.string.reward_network_error), toast());
            assertFalse(page.isFinishing());
            assertFalse(VipManager.getInstance().isFeatureOpen());
        } finally {
            proPass.delete();
            reward.delete();
            ConfigManager.putConfigInt("draneTraConfigVersion", 0);
            DraneTraConfigManager.getInstance().loadConfig();
            ConfigManager.rewardAdConfig = null;
        }
    }
}
