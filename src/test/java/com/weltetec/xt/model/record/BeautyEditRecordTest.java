package com.weltetec.xt.model.record;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saved beauty presets: a record that matches a stored one by same() replaces it. */
@RunWith(RobolectricTestRunner.class)
public class BeautyEditRecordTest {

    @Test
    public void recordsDifferingOnlyInMoleAreNotTheSame() {
        BeautyEditRecord stored = new BeautyEditRecord();
        stored.smoothIntensity = 0.5f;
        BeautyEditRecord withMole = new BeautyEditRecord();
        withMole.smoothIntensity = 0.5f;
        withMole.moleIntensity = 0.6f;

        assertFalse(withMole.same(stored));
    }
}
