// Stand-in for the Ogury SDK's opt-in (rewarded) video: shown until the host's close, which rewards it.
package com.ogury.ed;

import android.content.Context;
import android.util.Log;

import com.ogury.sdk.Ogury;

import org.qtproject.qt5.android.host.StandInAds;

public class OguryOptinVideoAd {
    private final String adUnit;
    private OguryOptinVideoAdListener listener;
    private boolean loaded;

    public OguryOptinVideoAd(Context context, String adUnit) {
        this.adUnit = adUnit;
    }

    public void setListener(OguryOptinVideoAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        OguryStandIn.load("opt-in video", adUnit, () -> {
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
        Log.d(Ogury.TAG, "show opt-in video " + adUnit);
        OguryOptinVideoAdListener shown = listener;
        StandInAds.showFullscreen("Ogury opt-in video " + adUnit, shown::onAdClicked, () -> {
            // In this stub every close gives this fixed reward, unlike the SDK, which gives the
            // reward set for the ad unit.
            shown.onAdRewarded(new OguryReward("coins", "1"));
            shown.onAdClosed();
        });
        shown.onAdDisplayed();
    }
}
