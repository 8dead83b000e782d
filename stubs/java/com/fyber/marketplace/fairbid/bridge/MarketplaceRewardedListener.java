// Stand-in for the marketplace bridge's rewarded load listener.
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceRewardedListener {
    void onAdLoaded(MarketplaceRewardedAd ad);

    void onAdLoadFailed(MarketplaceAdLoadError error);
}
