package app.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;

import app.billing3.BillingManager;
import app.prefs.DraneTraStore;

@RunWith(RobolectricTestRunner.class)
public class VipManagerTest {
    private static KeyPair keys;

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        MMKV.initialize(ApplicationProvider.getApplicationContext());
        DraneTraStore.setPermanentDraneTra(false);
        BillingClient.clearStore();
        VipManager vip = VipManager.getInstance();
        vip.purchases = Collections.emptyMap();
        vip.freeVip = false;
        vip.rewardUnlocked = false;
        vip.init(ApplicationProvider.getApplicationContext());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Purchase signedPurchase(KeyPair signer, String productId) throws Exception {
        String json = "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"t-" + productId
                + "\",\"purchaseState\":0,\"acknowledged\":true}";
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(signer.getPrivate());
        signature.update(json.getBytes());
        return new Purchase(json, Base64.getEncoder().encodeToString(signature.sign()));
    }

    private static void queryPurchases() {
        BillingManager.getInstance().queryPurchases();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void proFeatureStaysLockedUnpaidAndOpensForAVerifiedSubscription() throws Exception {
        assertFalse(VipManager.getInstance().isFeatureOpen());

        BillingClient.addPurchase("subs", signedPurchase(keys, VipManager.YEARLY));
        BillingManager.base64Key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        queryPurchases();

        assertTrue(VipManager.getInstance().isYearly());
        assertTrue(VipManager.getInstance().isFeatureOpen());
    }

    @Test
    public void purchasesThatDoNotVerifyGrantNothing() throws Exception {
        // The app gives no licence key, so even a well-formed purchase does not verify.
        BillingClient.addPurchase("subs", signedPurchase(keys, VipManager.MONTHLY));
        queryPurchases();
        assertFalse(VipManager.getInstance().isPurchaseOpen());

        // Signed by another key than the one checked.
        BillingManager.base64Key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        BillingClient.clearStore();
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        BillingClient.addPurchase("inapp", signedPurchase(other, VipManager.REMOVE_AD));
        queryPurchases();
        assertFalse(VipManager.getInstance().hasAnyVip());
    }
}
