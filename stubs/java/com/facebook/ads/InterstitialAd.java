// Stand-in for the Meta Audience Network SDK's interstitial: shown until the host's close.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

import org.qtproject.qt5.android.host.StandInAds;

public class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config.listener;
        MetaStandIn.load(this, "interstitial", config.bid, listener, () -> loaded = true);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        Log.d(MetaStandIn.TAG, "show interstitial " + placementId);
        InterstitialAdListener shown = listener;
        StandInAds.showFullscreen("Meta interstitial " + placementId, () -> shown.onAdClicked(this),
                () -> shown.onInterstitialDismissed(this));
        shown.onInterstitialDisplayed(this);
        shown.onLoggingImpression(this);
        return true;
    }

    public void destroy() {
        loaded = false;
    }

    public static final class InterstitialLoadAdConfig {
        private final InterstitialAdListener listener;
        private final String bid;

        InterstitialLoadAdConfig(InterstitialAdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }

    public static final class InterstitialAdLoadConfigBuilder {
        private InterstitialAdListener listener;
        private String bid;

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The flag is ignored here; in the Audience Network SDK it chooses which assets are cached
         * before the interstitial shows.
         */
        public InterstitialAdLoadConfigBuilder withCacheFlags(CacheFlag flag) {
            return this;
        }

        public InterstitialAdLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return new InterstitialLoadAdConfig(listener, bid);
        }
    }
}
