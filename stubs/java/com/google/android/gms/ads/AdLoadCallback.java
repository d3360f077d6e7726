// Stand-in for Google Mobile Ads' AdLoadCallback: the outcome of a full-screen ad's load.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    /** The stand-in's only answer to a load: no ad. */
    public static <AdT> void failLater(final AdLoadCallback<AdT> callback) {
        MobileAds.main.post(() -> callback.onAdFailedToLoad(MobileAds.noFill()));
    }
}
