// Stand-in for the Amazon APS SDK's interstitial (com.amazon.device.ads.DTBAdInterstitial): loads the ad of a bid
// (no fill when the bid info contains "nofill" or the host turned it off) and shows it until the host closes it;
// a video listener hears the video completed on close.
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import org.qtproject.qt5.android.host.StandInAds;

public class DTBAdInterstitial {

    private final View view;
    private final DTBAdInterstitialListener listener;
    private boolean loaded;

    public DTBAdInterstitial(Activity activity, DTBAdInterstitialListener listener) {
        this.view = new View(activity);
        this.listener = listener;
    }

    public void fetchAd(String bidInfo) {
        Log.d("AmazonAPS", "fetch interstitial " + bidInfo);
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = StandInAds.fills(bidInfo);
            if (loaded) {
                listener.onAdLoaded(view);
            } else {
                listener.onAdFailed(view);
            }
        });
    }

    public void show() {
        if (!loaded) {
            Log.d("AmazonAPS", "show: nothing loaded");
            return;
        }
        loaded = false;
        listener.onAdOpen(view);
        listener.onImpressionFired(view);
        StandInAds.showFullscreen("Amazon interstitial", () -> listener.onAdClicked(view), () -> {
            if (listener instanceof DTBAdVideoListener) {
                ((DTBAdVideoListener) listener).onVideoCompleted(view);
            }
            listener.onAdClosed(view);
        });
    }
}
