// Stand-in for Google Mobile Ads' Ad Manager interstitial (com.google.android.gms.ads.admanager.AdManagerInterstitialAd):
// loads as the AdMob interstitial does and shows the same way.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;

public class AdManagerInterstitialAd extends InterstitialAd {

    private AdManagerInterstitialAd(String what) {
        super(what);
    }

    /**
     * Fill depends only on StandInAds and the ad string, not on any ad server as in Google Mobile
     * Ads.
     */
    public static void load(Context context, String adUnitId, AdManagerAdRequest request, AdManagerInterstitialAdLoadCallback callback) {
        Log.d("GoogleMobileAds", "load Google Ad Manager interstitial " + adUnitId + request);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fills(adUnitId, request)) {
                callback.onAdLoaded(new AdManagerInterstitialAd("Google Ad Manager interstitial " + adUnitId));
            } else {
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill for " + adUnitId));
            }
        });
    }
}
