// Stand-in for the marketplace bridge's banner display events listener (second argument of MarketplaceBannerAd.showInView).
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceBannerDisplayEventsListener {
    void onShow();

    void onClick();
}
