// Stand-in for the Amazon APS SDK's interstitial listener (com.amazon.device.ads.DTBAdInterstitialListener).
package com.amazon.device.ads;

import android.view.View;

public interface DTBAdInterstitialListener {
    void onAdLoaded(View view);

    void onAdFailed(View view);

    void onAdClicked(View view);

    void onImpressionFired(View view);

    void onAdClosed(View view);

    void onAdOpen(View view);

    void onAdLeftApplication(View view);
}
