// Stand-in for the marketplace bridge's interstitial display events listener.
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceInterstitialDisplayEventsListener {
    void onShow();

    void onShowError(MarketplaceAdShowError error);

    void onClose();

    void onClick();
}
