// Stand-in for the Ogury SDK's interstitial: shown until the host's close.
package com.ogury.ed;

import android.content.Context;
import android.util.Log;

import com.ogury.sdk.Ogury;

import org.qtproject.qt5.android.host.StandInAds;

public class OguryInterstitialAd {
    private final String adUnit;
    private OguryInterstitialAdListener listener;
    private boolean loaded;

    public OguryInterstitialAd(Context context, String adUnit) {
        this.adUnit = adUnit;
    }

    public void setListener(OguryInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        OguryStandIn.load("interstitial", adUnit, () -> {
            loaded = true;
            listener.onAdLoaded();
        }, error -> listener.onAdError(error));
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        Log.d(Ogury.TAG, "show interstitial " + adUnit);
        OguryInterstitialAdListener shown = listener;
        // Here the host's full-screen view takes the place of the Ogury ad, whereas the SDK opens
        // its own ad screen.
        StandInAds.showFullscreen("Ogury interstitial " + adUnit, shown::onAdClicked, shown::onAdClosed);
        shown.onAdDisplayed();
    }
}
