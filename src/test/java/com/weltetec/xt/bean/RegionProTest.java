package com.weltetec.xt.bean;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

import app.config.DraneTraConfigManager;
import app.util.AppContextHolder;

@RunWith(RobolectricTestRunner.class)
public class RegionProTest {

    @Test
    public void inADevelopedCountryTheDevelopedCountryFlagMarksTheBeanPro() throws InterruptedException {
        // The app's start loads the pro-pass config on a worker thread: wait for it, then edit that copy.
        DraneTraConfigManager manager = DraneTraConfigManager.getInstance();
        for (int i = 0; i < 500 && manager.draneTraConfig == null; i++) {
            Thread.sleep(10);
        }
        DraneTraConfig config = manager.getDraneTraConfig();
        List<String> developed = config.developedCountryIso;
        Locale locale = Locale.getDefault();
        config.developedCountryIso = List.of("US", "DE");
        TelephonyManager phone = AppContextHolder.context.getSystemService(TelephonyManager.class);
        StickerBean sticker = new StickerBean();
        sticker.developedCountryPro = 1;
        try {
            shadowOf(phone).setSimCountryIso("us");
            assertTrue(sticker.proBean());
            shadowOf(phone).setSimCountryIso("br");
            assertFalse(sticker.proBean());
            // No SIM: the locale's country decides.
            shadowOf(phone).setSimCountryIso("");
            Locale.setDefault(Locale.GERMANY);
            assertTrue(sticker.proBean());
        } finally {
            config.developedCountryIso = developed;
            Locale.setDefault(locale);
        }
    }
}
