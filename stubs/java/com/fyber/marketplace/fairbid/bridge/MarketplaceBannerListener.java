// Stand-in for the marketplace bridge's banner load listener.
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceBannerListener {
    void onAdLoaded(MarketplaceBridgeAd ad);

    void onAdLoadFailed(MarketplaceAdLoadError error);
}
