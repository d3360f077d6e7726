// Stand-in for Google Mobile Ads' MobileAds (com.google.android.gms:play-services-ads). AdMob cannot be
// reached here: initialization completes, and every ad load that follows fails with no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    static final Handler main = new Handler(Looper.getMainLooper());

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        main.post(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    static LoadAdError noFill() {
        return new LoadAdError(3, "No ad: AdMob is not reachable here");
    }
}
