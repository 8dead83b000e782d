// Stand-in for the marketplace bridge's rewarded ad.
package com.fyber.marketplace.fairbid.bridge;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;
import org.qtproject.qt5.android.host.StandInAds;

public class MarketplaceRewardedAd extends MarketplaceBridgeAd {

    private boolean available = true;

    MarketplaceRewardedAd(String placementId, JSONObject auctionResponse, boolean muted) {
        super(placementId, auctionResponse);
    }

    public boolean isAvailable() {
        return available;
    }

    public void show(Activity activity, MarketplaceRewardedDisplayEventsListener listener) {
        Log.d(MarketplaceBridge.TAG, "show rewarded " + placementId);
        if (!available) {
            MarketplaceBridge.MAIN.post(() -> listener.onShowError(MarketplaceAdShowError.AD_EXPIRED));
            return;
        }
        available = false;
        // On screen until the host's close, which ends the video watched: completion and reward, then close.
        MarketplaceBridge.MAIN.post(() -> {
            track("impression");
            listener.onShow();
            StandInAds.showFullscreen("Marketplace rewarded " + placementId, () -> MarketplaceBridge.MAIN.post(() -> {
                track("click");
                listener.onClick();
            }), () -> MarketplaceBridge.MAIN.post(() -> {
                track("completion");
                listener.onReward();
                listener.onClose();
            }));
        });
    }
}
