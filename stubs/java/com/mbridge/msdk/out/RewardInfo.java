// Stand-in for the Mintegral SDK's reward outcome (com.mbridge.msdk.out.RewardInfo), given at close.
package com.mbridge.msdk.out;

public class RewardInfo {
    private final boolean completeView;

    public RewardInfo(boolean completeView) {
        this.completeView = completeView;
    }

    public boolean isCompleteView() {
        return completeView;
    }
}
