// Stand-in for the Chartboost SDK's rewarded ad: the reward is earned when the video ends (the host's close),
// before the dismiss.
package com.chartboost.sdk.ads;

import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.events.RewardEvent;

public class Rewarded extends Ad {
    private final RewardedCallback callback;

    public Rewarded(String location, RewardedCallback callback) {
        super(location, callback);
        this.callback = callback;
    }

    @Override
    String kind() {
        return "rewarded";
    }

    @Override
    void beforeDismiss() {
        callback.onRewardEarned(new RewardEvent(this, 1));
    }
}
