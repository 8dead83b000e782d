// Stand-in for the Pangle SDK's rewarded request (with the bid's ad string for a programmatic load).
package com.bytedance.sdk.openadsdk.api.reward;

public class PAGRewardedRequest {
    String adString;

    public void setAdString(String adString) {
        this.adString = adString;
    }
}
