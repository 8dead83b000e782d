// Stand-in for the marketplace bridge's rewarded ad.
package com.fyber.marketplace.fairbid.bridge;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;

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
        MarketplaceBridge.MAIN.post(() -> {
            track("impression");
            listener.onShow();
            track("completion");
            listener.onReward();
            listener.onClose();
        });
    }
}
