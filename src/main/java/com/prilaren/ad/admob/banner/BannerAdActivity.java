package com.prilaren.ad.admob.banner;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import ads.banner.BannerAdHandler;

/**
 * The banner handler is created on the first resume while autoShow is true, and it is paused
 * before the activity pauses.
 */
public class BannerAdActivity extends FragmentActivity {
    public BannerAdHandler adController;
    public boolean autoShow = true;
    /**
     * Set by a screen once it has logged its banner event, so it logs it once per instance.
     */
    public boolean hasSendAdEvent;

    /**
     * Screens turn the banner off for users who have paid: no handler is made then, and a shown
     * banner is hidden.
     */
    public void setShowAdBanner(boolean show) {
        autoShow = show;
        if (adController != null) {
            adController.setVisibility2(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onDestroy() {
        if (adController != null) {
            adController.resumeAd();
        }
        super.onDestroy();
    }
    @Override
    public void onPause() {
        if (adController != null) {
            adController.pauseAd();
        }
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        if (autoShow) {
            if (adController == null) {
                adController = new BannerAdHandler(this);
            }
        }
        // A handler assigned from outside is still refreshed even when autoShow is false.
        if (adController != null) {
            adController.loadOrRefresh();
        }
    }
}
