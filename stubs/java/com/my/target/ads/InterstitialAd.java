// Stand-in for the myTarget SDK's interstitial: shown until the host's close.
package com.my.target.ads;

import android.content.Context;
import android.util.Log;

import org.qtproject.qt5.android.host.StandInAds;

public class InterstitialAd {
    public interface InterstitialAdListener {
        void onLoad(InterstitialAd ad);

        void onNoAd(String reason, InterstitialAd ad);

        void onClick(InterstitialAd ad);

        void onDisplay(InterstitialAd ad);

        void onDismiss(InterstitialAd ad);

        void onVideoCompleted(InterstitialAd ad);
    }

    private final int slotId;
    private InterstitialAdListener listener;
    private boolean loaded;

    /**
     * The context is unused in this stub, while the myTarget SDK needs it to open the full-screen
     * ad.
     */
    public InterstitialAd(int slotId, Context context) {
        this.slotId = slotId;
    }

    public InterstitialAdListener getListener() {
        return listener;
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        loadFromBid(null);
    }

    public void loadFromBid(String bid) {
        MyTargetStandIn.load("interstitial", slotId, bid, () -> {
            loaded = true;
            if (listener != null) {
                listener.onLoad(this);
            }
        }, reason -> {
            if (listener != null) {
                listener.onNoAd(reason, this);
            }
        });
    }

    public void show() {
        InterstitialAdListener shown = listener;
        if (!loaded || shown == null) {
            return;
        }
        loaded = false;
        Log.d(MyTargetStandIn.TAG, "show interstitial slot " + slotId);
        StandInAds.showFullscreen("myTarget interstitial " + slotId, () -> shown.onClick(this), () -> shown.onDismiss(this));
        shown.onDisplay(this);
    }

    public void destroy() {
        loaded = false;
    }
}
