package app.billing;

import android.app.Activity;

/**
 * The ad-consent steps of the screens: home asks for the consent information on create and shows
 * the consent form on resume; settings offers the privacy options when they are required. The
 * consent service (a Google SDK) can't be reached here, so it never asks for anything: no form
 * shows and the privacy options row stays hidden.
 */
public class UserConsentManager {

    private static final UserConsentManager instance = new UserConsentManager();

    public static UserConsentManager getInstance() {
        return instance;
    }

    public void initConsent(Activity activity) {
    }

    public void showConsentForm(Activity activity) {
    }

    public boolean isPrivacyOptionsRequired() {
        return false;
    }

    public void showPrivacyOptionsForm(Activity activity) {
    }
}
