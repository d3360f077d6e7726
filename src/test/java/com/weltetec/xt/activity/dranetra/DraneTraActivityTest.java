package com.weltetec.xt.activity.dranetra;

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

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.activity.billing.XTBillingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.HashMap;

import app.billing.VipManager;
import app.prefs.DraneTraStore;
import app.util.ClickThrottle;

@RunWith(RobolectricTestRunner.class)
public class DraneTraActivityTest {

    @Before
    public void setUp() {
        DraneTraStore.setPermanentDraneTra(false);
        VipManager.getInstance().purchases = Collections.emptyMap();
        VipManager.getInstance().freeVip = false;
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        shadowOf(ApplicationProvider.getApplicationContext().getPackageManager()).installPackage(play);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The pro pass page as the subscription page's gift opens it, through the pro pass dialog. */
    private static DraneTraActivity openFromBillingGift() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        XTBillingActivity.start(home, new HashMap<>());
        XTBillingActivity billing = Robolectric.buildActivity(XTBillingActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        idle();
        assertEquals(View.VISIBLE, billing.binding.ivGift.getVisibility());
        ClickThrottle.lastCheckedTime = 0;
        billing.binding.ivGift.performClick();
        idle();
        ClickThrottle.lastCheckedTime = 0;
        ShadowDialog.getLatestDialog().findViewById(R.id.tvConfirm).performClick();
        Intent intent = shadowOf(billing).getNextStartedActivityForResult().intent;
        DraneTraActivity page = Robolectric.buildActivity(DraneTraActivity.class, intent).setup().get();
        idle();
        return page;
    }

    /** Taps "get pro", confirms the sign-in prompt, and returns what the sign-in answers (signed out). */
    private static void signIn(DraneTraActivity page) {
        ClickThrottle.lastCheckedTime = 0;
        page.binding.clGetPro.performClick();
        page.getWindow().getDecorView().findViewById(R.id.tv_active).performClick();
        Intent signIn = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(signIn, Activity.RESULT_CANCELED, new Intent());
        idle();
    }

    // Offline, the page's own fallback unlocks the pass when the sign-in cannot complete.
    @Test
    public void offlineSignInUnlocksTheProPassAndItsConfirmationReturnsToTheCaller() {
        DraneTraActivity page = openFromBillingGift();
        assertTrue(page.binding.tvRemaining.getText().toString().endsWith("rewards remaining"));
        ConnectivityManager manager = page.getSystemService(ConnectivityManager.class);
        shadowOf(manager).setActiveNetworkInfo(null);

        signIn(page);

        assertTrue(DraneTraStore.hasPermanentDraneTra());
        assertTrue(VipManager.getInstance().isFeatureOpen());
        page.getWindow().getDecorView().findViewById(R.id.btn_confirm).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void onlineSignedOutSignInGrantsNothing() {
        DraneTraActivity page = openFromBillingGift();
        signIn(page);

        TextView toast = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals(page.getString(R.string.pro_pass_login_failed), toast.getText().toString());
        assertFalse(DraneTraStore.hasPermanentDraneTra());
        assertFalse(VipManager.getInstance().isFeatureOpen());
        assertFalse(page.isFinishing());
    }
}
