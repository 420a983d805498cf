/* Stand-in for the AdMob SDK (not served here): no ad is ever loaded, each load reports failure. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        callback.onAdFailedToLoad(new LoadAdError("ads are not available in this build"));
    }

    public void show(Activity activity) {
    }
}
