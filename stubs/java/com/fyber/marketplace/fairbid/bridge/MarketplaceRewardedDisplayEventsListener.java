// Stand-in for the marketplace bridge's rewarded display events listener.
package com.fyber.marketplace.fairbid.bridge;

public interface MarketplaceRewardedDisplayEventsListener {
    void onShow();

    void onShowError(MarketplaceAdShowError error);

    void onReward();

    void onClose();

    void onClick();
}
