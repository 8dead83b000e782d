// Stand-in for the myTarget SDK's rewarded ad: shown until the host's close, which rewards it.
package com.my.target.ads;

import android.content.Context;
import android.util.Log;

import org.qtproject.qt5.android.host.StandInAds;

public class RewardedAd {
    public interface RewardedAdListener {
        void onLoad(RewardedAd ad);

        void onNoAd(String reason, RewardedAd ad);

        void onClick(RewardedAd ad);

        void onDisplay(RewardedAd ad);

        void onDismiss(RewardedAd ad);

        void onReward(Reward reward, RewardedAd ad);
    }

    private final int slotId;
    private RewardedAdListener listener;
    private boolean loaded;

    /**
     * The context is unused in this stub, while the myTarget SDK needs it to open the full-screen
     * ad.
     */
    public RewardedAd(int slotId, Context context) {
        this.slotId = slotId;
    }

    public RewardedAdListener getListener() {
        return listener;
    }

    public void setListener(RewardedAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        loadFromBid(null);
    }

    public void loadFromBid(String bid) {
        MyTargetStandIn.load("rewarded", slotId, bid, () -> {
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
        RewardedAdListener shown = listener;
        if (!loaded || shown == null) {
            return;
        }
        loaded = false;
        Log.d(MyTargetStandIn.TAG, "show rewarded slot " + slotId);
        StandInAds.showFullscreen("myTarget rewarded " + slotId, () -> shown.onClick(this), () -> {
            shown.onReward(new Reward("default"), this);
            shown.onDismiss(this);
        });
        shown.onDisplay(this);
    }

    public void destroy() {
        loaded = false;
    }
}
