/*
 * Decides whether a reward ad may show. The config must be open with versionCode at most 103.
 * VipManager must report neither feature open nor ad-free, and DraneTraStore must report neither a
 * pending nor an active state. The country must not be in ignoreCountryIso.
 */
package com.weltetec.xt.bean;

import android.text.TextUtils;

import app.billing.VipManager;
import app.util.SimCountryUtils;
import app.prefs.DraneTraStore;

import java.util.List;
import java.util.Locale;

public class RewardAdConfig {

    public int versionCode;

    public boolean open;

    // 排除哪些国家或地区显示次广告
    public List<String> ignoreCountryIso;

    public boolean shouldDisplayRewardAd() {
        if (open && 103 >= versionCode) {
            VipManager vipManager = VipManager.getInstance();
            if (!vipManager.isFeatureOpen() && !vipManager.isAdFree()
                    && !DraneTraStore.shouldShowDraneTra() && !DraneTraStore.hasActiveDraneTra()) {
                // The country comes from the SIM, falling back to the default locale. If both are
                // empty, or the list is null, the ad is allowed. Matching is exact and case
                // sensitive.
                String countryCode = SimCountryUtils.getSimCountryCode();
                if (TextUtils.isEmpty(countryCode)) {
                    countryCode = Locale.getDefault().getCountry();
                }
                if (!TextUtils.isEmpty(countryCode) && ignoreCountryIso != null
                        && ignoreCountryIso.contains(countryCode)) {
                    return false;
                }
                return true;
            }
        }
        return false;
    }
}
