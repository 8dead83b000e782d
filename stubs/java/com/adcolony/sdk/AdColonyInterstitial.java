// Stand-in for the AdColony SDK's loaded full-screen ad (com.adcolony.sdk.AdColonyInterstitial): show opens it until
// the host's close, which grants the reward to the reward listener set (if any) and closes; one show per ad.
package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.qtproject.qt5.android.host.StandInAds;

public class AdColonyInterstitial {

    private final String zoneId;
    private final AdColonyInterstitialListener listener;
    private boolean shown;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public String getZoneID() {
        return zoneId;
    }

    public boolean isExpired() {
        return shown;
    }

    public boolean show() {
        if (shown) {
            return false;
        }
        shown = true;
        Log.d(AdColony.TAG, "show " + zoneId);
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onOpened(this);
            // Every close grants a successful reward, whatever the zone; AdColony rewards only
            // rewarded zones.
            StandInAds.showFullscreen("AdColony " + zoneId, () -> listener.onClicked(this), () -> {
                AdColonyRewardListener rewardListener = AdColony.rewardListener;
                if (rewardListener != null) {
                    rewardListener.onReward(new AdColonyReward(true));
                }
                listener.onClosed(this);
            });
        });
        return true;
    }
}
