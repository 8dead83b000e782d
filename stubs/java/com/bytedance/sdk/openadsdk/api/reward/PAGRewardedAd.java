// Stand-in for the Pangle SDK's rewarded ad: shown until the host's close, which rewards it.
package com.bytedance.sdk.openadsdk.api.reward;

import android.app.Activity;
import android.util.Log;

import com.bytedance.sdk.openadsdk.api.PangleAd;
import com.bytedance.sdk.openadsdk.api.PangleStandIn;

import org.qtproject.qt5.android.host.StandInAds;

public class PAGRewardedAd implements PangleAd {
    private final String slotId;
    private PAGRewardedAdInteractionListener listener;

    private PAGRewardedAd(String slotId) {
        this.slotId = slotId;
    }

    public static void loadAd(String slotId, PAGRewardedRequest request, PAGRewardedAdLoadListener listener) {
        PangleStandIn.load("rewarded", slotId, request.adString,
                () -> listener.onAdLoaded(new PAGRewardedAd(slotId)), listener::onError);
    }

    public void setAdInteractionListener(PAGRewardedAdInteractionListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        Log.d(PangleStandIn.TAG, "show rewarded " + slotId);
        PAGRewardedAdInteractionListener shown = listener;
        StandInAds.showFullscreen("Pangle rewarded " + slotId, shown::onAdClicked, () -> {
            // The reward is always 1 "coins" here; in the Pangle SDK it carries the amount and
            // name set up for the slot.
            shown.onUserEarnedReward(new PAGRewardItem(1, "coins"));
            shown.onAdDismissed();
        });
        shown.onAdShowed();
    }
}
