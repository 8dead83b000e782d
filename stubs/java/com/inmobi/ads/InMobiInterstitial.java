// Stand-in for the InMobi SDK's full-screen ad (interstitial or rewarded placement). load() and load(markup) fill
// unless the host turned the placement id off (an empty markup, or one saying "nofill", gets no fill); show() raises displayed and
// impression at once, then click and (rewards, then) dismiss when the host says so.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import org.qtproject.qt5.android.host.StandInAds;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

public class InMobiInterstitial {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final long placementId;
    private InterstitialAdEventListener listener;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void setListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void setExtras(Map<String, String> extras) {
        Log.d("InMobi", "extras " + placementId + " " + extras);
    }

    public void load() {
        Log.d("InMobi", "load " + placementId);
        answer(true);
    }

    public void load(byte[] markup) {
        Log.d("InMobi", "load " + placementId + " with markup of " + markup.length + " bytes");
        answer(markup.length > 0 && !new String(markup, StandardCharsets.UTF_8).contains("nofill"));
    }

    private void answer(boolean hasAd) {
        MAIN.post(() -> {
            ready = hasAd && InMobiSdk.isSDKInitialized() && StandInAds.fills(String.valueOf(placementId));
            if (ready) {
                listener.onAdLoadSucceeded(this, new AdMetaInfo());
            } else {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL, "No fill for " + placementId));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        Log.d("InMobi", "show " + placementId);
        MAIN.post(() -> {
            if (!ready) {
                listener.onAdDisplayFailed(this);
                return;
            }
            ready = false;
            listener.onAdDisplayed(this, new AdMetaInfo());
            listener.onAdImpression(this);
            StandInAds.showFullscreen("InMobi " + placementId,
                    () -> MAIN.post(() -> listener.onAdClicked(this, Collections.emptyMap())),
                    () -> MAIN.post(() -> {
                        // a rewarded placement's listener takes the reward; an interstitial's ignores it
                        listener.onRewardsUnlocked(this, Collections.singletonMap("coins", 1));
                        listener.onAdDismissed(this);
                    }));
        });
    }
}
