// Stand-in for the Pangle SDK's interstitial: shown until the host's close.
package com.bytedance.sdk.openadsdk.api.interstitial;

import android.app.Activity;
import android.util.Log;

import com.bytedance.sdk.openadsdk.api.PangleAd;
import com.bytedance.sdk.openadsdk.api.PangleStandIn;

import org.qtproject.qt5.android.host.StandInAds;

public class PAGInterstitialAd implements PangleAd {
    private final String slotId;
    private PAGInterstitialAdInteractionListener listener;

    private PAGInterstitialAd(String slotId) {
        this.slotId = slotId;
    }

    public static void loadAd(String slotId, PAGInterstitialRequest request, PAGInterstitialAdLoadListener listener) {
        PangleStandIn.load("interstitial", slotId, request.adString,
                () -> listener.onAdLoaded(new PAGInterstitialAd(slotId)), listener::onError);
    }

    public void setAdInteractionListener(PAGInterstitialAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * The activity is ignored: a StandInAds overlay replaces Pangle's full-screen ad, and
     * onAdShowed follows the overlay call.
     */
    public void show(Activity activity) {
        Log.d(PangleStandIn.TAG, "show interstitial " + slotId);
        PAGInterstitialAdInteractionListener shown = listener;
        StandInAds.showFullscreen("Pangle interstitial " + slotId, shown::onAdClicked, shown::onAdDismissed);
        shown.onAdShowed();
    }
}
