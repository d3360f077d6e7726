package com.weltetec.xt.model.video;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The video body-shape edit, whose adjusted state keeps the body filter on after the panel closes. */
@RunWith(RobolectricTestRunner.class)
public class BeautyBodyEditInfoTest {

    @Test
    public void onlyANonZeroIntensityOfTheActiveModeCountsAsAdjusted() {
        BeautyBodyEditInfo info = new BeautyBodyEditInfo();
        info.setBeautyBodyMode(2);
        assertFalse(info.isAdjusted());
        info.setPearIntensity(0.5f);
        assertTrue(info.isAdjusted());
        info.setBeautyBodyMode(1);
        assertFalse(info.isAdjusted());
    }
}
