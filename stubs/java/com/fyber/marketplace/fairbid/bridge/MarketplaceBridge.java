// Stand-in for the marketplace bridge SDK: loads and shows exchange ads from an auction answer.
package com.fyber.marketplace.fairbid.bridge;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

public class MarketplaceBridge {

    static final String TAG = "MarketplaceBridge";
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final String VERSION = "8.2.4";
    private static boolean childAudience;

    private final Context context;
    private final String appId;
    private boolean muted;

    private MarketplaceBridge(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    public static MarketplaceBridge initialize(Context context, String appId, String sdkVersion, boolean loggingEnabled) {
        Log.d(TAG, "initialize app " + appId + " for sdk " + sdkVersion);
        return new MarketplaceBridge(context, appId);
    }

    public static String getVersion() {
        return VERSION;
    }

    public static void currentAudienceIsAChild() {
        childAudience = true;
        Log.d(TAG, "audience is a child");
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        Log.d(TAG, "muted " + muted);
    }

    public String getUserAgent() {
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") MarketplaceBridge/" + VERSION;
    }

    public MarketplaceAuctionParameters getAuctionParameters(String placementId) {
        return new MarketplaceAuctionParameters(context, VERSION, childAudience);
    }

    public void loadInterstitialAd(String placementId, JSONObject auctionResponse, Map<String, String> headers, MarketplaceInterstitialListener listener) {
        load(placementId, auctionResponse, error -> listener.onAdLoadFailed(error),
                () -> listener.onAdLoaded(new MarketplaceInterstitialAd(placementId, auctionResponse, muted)));
    }

    public void loadRewardedAd(String placementId, JSONObject auctionResponse, Map<String, String> headers, MarketplaceRewardedListener listener) {
        load(placementId, auctionResponse, error -> listener.onAdLoadFailed(error),
                () -> listener.onAdLoaded(new MarketplaceRewardedAd(placementId, auctionResponse, muted)));
    }

    public void loadBannerAd(String placementId, JSONObject auctionResponse, Map<String, String> headers, MarketplaceBannerListener listener) {
        load(placementId, auctionResponse, error -> listener.onAdLoadFailed(error),
                () -> listener.onAdLoaded(new MarketplaceBannerAd(placementId, auctionResponse)));
    }

    private interface Failure {
        void fail(MarketplaceAdLoadError error);
    }

    // Answers on the main looper: a fill when the answer carries ad markup, no fill otherwise.
    private void load(String placementId, JSONObject auctionResponse, Failure failure, Runnable loaded) {
        JSONObject ad = auctionResponse == null ? null : auctionResponse.optJSONObject("ad");
        String markup = ad == null ? "" : ad.optString("markup", "");
        Log.d(TAG, "load " + placementId + " markup of " + markup.length() + " chars");
        MAIN.post(() -> {
            if (markup.isEmpty() || placementId.contains("nofill")) {
                failure.fail(MarketplaceAdLoadError.FAILED_TO_LOAD_AD);
            } else {
                loaded.run();
            }
        });
    }
}
