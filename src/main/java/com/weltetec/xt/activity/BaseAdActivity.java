package com.weltetec.xt.activity;

import android.view.View;

import ads.banner.BannerAdHandler;

/**
 * A screen with an ad banner: the banner is loaded on resume while it is to be shown, held while
 * the screen is paused, and hidden again by setShowAdBanner(false).
 */
public abstract class BaseAdActivity extends BaseActivity {
    public BannerAdHandler adController;
    public boolean showAdBanner = true;
    /**
     * Set by a screen once it has logged its banner event, so it logs it once per instance.
     */
    public boolean hasSendAdEvent;

    public void setShowAdBanner(boolean show) {
        showAdBanner = show;
        if (show) {
            if (adController == null) {
                adController = new BannerAdHandler(this);
            }
            adController.loadOrRefresh();
        }
        if (adController != null) {
            adController.setVisibility2(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (showAdBanner) {
            setShowAdBanner(true);
        }
    }

    @Override
    protected void onPause() {
        if (adController != null) {
            adController.pauseAd();
        }
        super.onPause();
    }
}
