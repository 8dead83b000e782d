// Stand-in for the marketplace bridge's loaded ad: keeps the markup and fires its tracking URLs.
package com.fyber.marketplace.fairbid.bridge;

import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class MarketplaceBridgeAd {

    private static final ExecutorService TRACKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "marketplace-tracking");
        t.setDaemon(true);
        return t;
    });

    final String placementId;
    final String markup;
    private final JSONObject tracking;

    MarketplaceBridgeAd(String placementId, JSONObject auctionResponse) {
        this.placementId = placementId;
        JSONObject ad = auctionResponse.optJSONObject("ad");
        this.markup = ad == null ? "" : ad.optString("markup", "");
        JSONObject t = ad == null ? null : ad.optJSONObject("tracking");
        this.tracking = t == null ? new JSONObject() : t;
    }

    // Hits the tracking URL of the given kind (impression, click, completion), if the answer had one.
    void track(String kind) {
        String url = tracking.optString(kind, "");
        if (url.isEmpty()) {
            return;
        }
        TRACKER.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                int code = connection.getResponseCode();
                try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    if (in != null) {
                        in.readAllBytes();
                    }
                }
                connection.disconnect();
                Log.d(MarketplaceBridge.TAG, kind + " tracked " + code);
            } catch (Exception e) {
                Log.d(MarketplaceBridge.TAG, kind + " tracking failed: " + e);
            }
        });
    }
}
