// Stand-in for Google Mobile Ads' rewarded ad (com.google.android.gms.ads.rewarded.RewardedAd): a load fills on the
// main looper unless the ad unit is off (StandInAds.fills) or its programmatic ad string is empty; show raises showed
// and impression and stays on screen until the host's close, which earns the reward, then dismisses.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

import org.qtproject.qt5.android.host.StandInAds;

public class RewardedAd {

    private final String what;
    private FullScreenContentCallback fullScreenContentCallback;
    private boolean shown;

    private RewardedAd(String what) {
        this.what = what;
    }

    /**
     * Loads here make no network request: fill depends only on StandInAds.fills and on the ad
     * string not being empty.
     */
    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        String what = (adUnitId.startsWith("/") ? "Google Ad Manager" : "AdMob") + " rewarded " + adUnitId;
        Log.d("GoogleMobileAds", "load " + what + request);
        new Handler(Looper.getMainLooper()).post(() -> {
            String adString = request.getAdString();
            if (StandInAds.fills(adUnitId) && (adString == null || !adString.isEmpty())) {
                callback.onAdLoaded(new RewardedAd(what));
            } else {
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill for " + adUnitId));
            }
        });
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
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
            StandInAds.showFullscreen(what, callback::onAdClicked, () -> {
                // The reward comes only when the host closes the ad, and the RewardItem here has
                // no amount or type.
                rewardListener.onUserEarnedReward(new RewardItem() { });
                callback.onAdDismissedFullScreenContent();
            });
        });
    }
}
