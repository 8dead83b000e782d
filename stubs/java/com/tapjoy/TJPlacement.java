// Stand-in for the Tapjoy SDK's placement: content requested (an auction's bid data when given) and shown until the host's close.
package com.tapjoy;

import android.util.Log;

import org.qtproject.qt5.android.host.StandInAds;

import java.util.HashMap;

public class TJPlacement {
    private final String name;
    private final TJPlacementListener listener;
    private HashMap<String, String> auctionData;
    private boolean contentAvailable;
    private boolean contentReady;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    /**
     * This body is empty here, as is setAdapterVersion, while Tapjoy's placement keeps both
     * values.
     */
    public void setMediationName(String mediationName) {
    }

    public void setAdapterVersion(String adapterVersion) {
    }

    public void setAuctionData(HashMap<String, String> auctionData) {
        this.auctionData = auctionData;
    }

    public void requestContent() {
        Log.d(Tapjoy.TAG, "request content " + name + (auctionData == null ? "" : " with auction data " + auctionData.get("id")));
        Tapjoy.MAIN.post(() -> {
            if (!Tapjoy.isConnected()) {
                listener.onRequestFailure(this, new TJError("Not connected"));
                return;
            }
            contentAvailable = StandInAds.fills(name);
            listener.onRequestSuccess(this);
            if (contentAvailable) {
                contentReady = true;
                listener.onContentReady(this);
            }
        });
    }

    public boolean isContentAvailable() {
        return contentAvailable;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        if (!contentReady) {
            return;
        }
        contentReady = false;
        Log.d(Tapjoy.TAG, "show content " + name);
        // This stub never raises a purchase or reward request, unlike Tapjoy content, which can
        // ask for either.
        StandInAds.showFullscreen("Tapjoy " + name, () -> listener.onClick(this), () -> {
            TJVideoListener video = Tapjoy.videoListener;
            if (video != null) {
                video.onVideoComplete();
            }
            listener.onContentDismiss(this);
        });
        listener.onContentShow(this);
        TJVideoListener video = Tapjoy.videoListener;
        if (video != null) {
            video.onVideoStart();
        }
    }
}
