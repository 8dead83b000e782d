// Stand-in for Google Mobile Ads' interstitial (com.google.android.gms.ads.interstitial.InterstitialAd): a load fills
// on the main looper unless the ad unit is off (StandInAds.fills) or its programmatic ad string is empty; show raises
// showed and impression, then stays on screen until the host's click and close.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import org.qtproject.qt5.android.host.StandInAds;

public class InterstitialAd {

    private final String what;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    protected InterstitialAd(String what) {
        this.what = what;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        Log.d("GoogleMobileAds", "load AdMob interstitial " + adUnitId + request);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (fills(adUnitId, request)) {
                callback.onAdLoaded(new InterstitialAd("AdMob interstitial " + adUnitId));
            } else {
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill for " + adUnitId));
            }
        });
    }

    /** Whether a load of this ad unit fills: the host has it on and a programmatic ad string is not empty. */
    protected static boolean fills(String adUnitId, AdRequest request) {
        return StandInAds.fills(adUnitId) && (request.getAdString() == null || !request.getAdString().isEmpty());
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        Log.d("GoogleMobileAds", "show " + what);
        FullScreenContentCallback callback = fullScreenContentCallback == null ? new FullScreenContentCallback() { } : fullScreenContentCallback;
        boolean again = shown;
        shown = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (again) {
                callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown."));
                return;
            }
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            StandInAds.showFullscreen(what, callback::onAdClicked, callback::onAdDismissedFullScreenContent);
        });
    }
}
