// Stand-in for the Chartboost SDK's RewardEvent: the reward earned.
package com.chartboost.sdk.events;

public class RewardEvent {
    private final Object ad;
    private final int reward;

    public RewardEvent(Object ad, int reward) {
        this.ad = ad;
        this.reward = reward;
    }

    public Object getAd() {
        return ad;
    }

    public int getReward() {
        return reward;
    }
}
