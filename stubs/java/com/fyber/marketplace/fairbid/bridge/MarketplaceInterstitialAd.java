// Stand-in for the marketplace bridge's interstitial ad.
package com.fyber.marketplace.fairbid.bridge;

import android.app.Activity;
import android.util.Log;

import org.json.JSONObject;
import org.qtproject.qt5.android.host.StandInAds;

public class MarketplaceInterstitialAd extends MarketplaceBridgeAd {

    private boolean available = true;

    MarketplaceInterstitialAd(String placementId, JSONObject auctionResponse, boolean muted) {
        super(placementId, auctionResponse);
    }

    public boolean isAvailable() {
        return available;
    }

    public void show(Activity activity, MarketplaceInterstitialDisplayEventsListener listener) {
        Log.d(MarketplaceBridge.TAG, "show interstitial " + placementId);
        if (!available) {
            MarketplaceBridge.MAIN.post(() -> listener.onShowError(MarketplaceAdShowError.AD_EXPIRED));
            return;
        }
        available = false;
        // On screen until the host's close; a click hits the bid's click URL.
        MarketplaceBridge.MAIN.post(() -> {
            track("impression");
            listener.onShow();
            StandInAds.showFullscreen("Marketplace interstitial " + placementId, () -> MarketplaceBridge.MAIN.post(() -> {
                track("click");
                listener.onClick();
            }), () -> MarketplaceBridge.MAIN.post(listener::onClose));
        });
    }
}
