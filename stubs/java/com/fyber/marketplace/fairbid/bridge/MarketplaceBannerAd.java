// Stand-in for the marketplace bridge's banner ad: a plain coloured View of the answer's size.
package com.fyber.marketplace.fairbid.bridge;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.qtproject.qt5.android.host.StandInAds;

public class MarketplaceBannerAd extends MarketplaceBridgeAd {

    private final int adWidth;
    private final int adHeight;
    private View view;

    MarketplaceBannerAd(String placementId, JSONObject auctionResponse) {
        super(placementId, auctionResponse);
        JSONObject ad = auctionResponse.optJSONObject("ad");
        adWidth = ad == null ? 320 : ad.optInt("width", 320);
        adHeight = ad == null ? 50 : ad.optInt("height", 50);
    }

    public int getAdWidth() {
        return adWidth;
    }

    public int getAdHeight() {
        return adHeight;
    }

    public boolean canRefresh() {
        return true;
    }

    public void showInView(ViewGroup container, MarketplaceBannerDisplayEventsListener listener) {
        Log.d(MarketplaceBridge.TAG, "show banner " + placementId + " " + adWidth + "x" + adHeight);
        float density = container.getResources().getDisplayMetrics().density;
        view = new View(container.getContext());
        view.setBackgroundColor(Color.rgb(0xcc, 0x66, 0x22));
        view.setContentDescription("Marketplace banner " + placementId);
        view.setOnClickListener(v -> {
            track("click");
            listener.onClick();
        });
        container.addView(view, new ViewGroup.LayoutParams(Math.round(adWidth * density), Math.round(adHeight * density)));
        StandInAds.banner(view);
        track("impression");
        listener.onShow();
    }

    public void destroy() {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view = null;
    }
}
