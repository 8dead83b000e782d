// Stand-in for the Pangle SDK's interstitial request (with the bid's ad string for a programmatic load).
package com.bytedance.sdk.openadsdk.api.interstitial;

public class PAGInterstitialRequest {
    String adString;

    public void setAdString(String adString) {
        this.adString = adString;
    }
}
