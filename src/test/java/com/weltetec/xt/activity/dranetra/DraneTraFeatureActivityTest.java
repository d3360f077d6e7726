package com.weltetec.xt.activity.dranetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.tencent.mmkv.MMKV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.billing.VipManager;
import app.prefs.DraneTraStore;
import app.util.AppContextHolder;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DraneTraFeatureActivityTest {

    @Before
    public void setUp() {
        Context context = ApplicationProvider.getApplicationContext();
        AppContextHolder.context = context;
        MMKV.initialize(context);
        DraneTraStore.setPermanentDraneTra(false);
        VipManager vip = VipManager.getInstance();
        vip.purchases = Collections.emptyMap();
        vip.freeVip = false;
        vip.rewardUnlocked = false;
    }

    @Test
    public void statusPageShowsTheProPassHeldAndItOpensProFeatures() {
        assertFalse(VipManager.getInstance().isFeatureOpen());

        // What the pro pass page stores when it unlocks the pass.
        DraneTraStore.setPermanentDraneTra(true);
        DraneTraFeatureActivity activity = Robolectric.buildActivity(DraneTraFeatureActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("VIP user", activity.binding.tvVipTitle.getText().toString());
        assertEquals("Pro Pass", activity.binding.tvVipType.getText().toString());
        // The shipped pro pass config offers the pass, so the page counts the passes left.
        assertEquals(View.VISIBLE, activity.binding.tvRemaining.getVisibility());
        assertTrue(activity.binding.tvRemaining.getText().toString().endsWith("rewards remaining"));
        assertTrue(VipManager.getInstance().isFeatureOpen());
        assertFalse(VipManager.getInstance().hasAnyVip());
    }
}
