/*
 * Reads the SIM's country ISO code from the telephony service and returns it in upper or lower
 * case, or null when there is no telephony service or no code.
 */
package app.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.weltetec.xt.App;

import java.util.Locale;

public class SimCountryUtils {
    public static String getSimCountryCode() {
        return getSimCountryCodeCased(true);
    }

    public static String getSimCountryCodeCased(boolean upper) {
        TelephonyManager phone = (TelephonyManager) App.appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (phone == null) {
            return null;
        }
        String simCountryIso = phone.getSimCountryIso();
        if (simCountryIso != null) {
            if (upper) {
                // Locale.US keeps the case mapping independent of the device language.
                simCountryIso = simCountryIso.toUpperCase(Locale.US);
            } else {
                simCountryIso = simCountryIso.toLowerCase(Locale.US);
            }
        }
        return simCountryIso;
    }


}
