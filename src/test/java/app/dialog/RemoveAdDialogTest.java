package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.test.core.app.ApplicationProvider;

import com.android.billingclient.api.BillingClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import app.billing.VipManager;
import app.util.AppContextHolder;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdDialogTest {

    @Before
    public void setUp() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        AppContextHolder.context = context;
        BillingClient.clearStore();
        BillingClient.addProduct("{\"productId\":\"" + VipManager.REMOVE_AD + "\",\"type\":\"inapp\",\"title\":\"Remove ads\","
                + "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"$2.99\",\"priceAmountMicros\":2990000,\"priceCurrencyCode\":\"USD\"}}");
        VipManager.getInstance().purchases = Collections.emptyMap();
        VipManager.getInstance().init(context);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offersTheRemoveAdsPurchaseAtThePlayPriceAndBuyingEndsUnpaid() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RemoveAdDialog dialog = new RemoveAdDialog(activity);
        dialog.show();
        assertEquals("$2.99", dialog.binding.tvConfirm.getText().toString());

        dialog.binding.tvConfirm.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TextView toast = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals("Purchase failed", toast.getText().toString());
        assertTrue(dialog.isShowing());
        assertFalse(VipManager.getInstance().hasRemoveAds());
    }
}
