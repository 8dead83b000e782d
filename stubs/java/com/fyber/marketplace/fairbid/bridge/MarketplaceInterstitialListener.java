// Stand-in for the marketplace bridge's interstitial load listener.
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceInterstitialListener {
    void onAdLoaded(MarketplaceBridgeAd ad);

    void onAdLoadFailed(MarketplaceAdLoadError error);
}
