// Stand-in for the Meta Audience Network SDK's rewarded video: shown until the host's close, which completes it.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

import org.qtproject.qt5.android.host.StandInAds;

public class RewardedVideoAd implements Ad {
    private final String placementId;
    private RewardedVideoAdListener listener;
    private boolean loaded;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoAdLoadConfigBuilder();
    }

    public void loadAd(RewardedVideoLoadAdConfig config) {
        listener = config.listener;
        MetaStandIn.load(this, "rewarded video", config.bid, listener, () -> loaded = true);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        Log.d(MetaStandIn.TAG, "show rewarded video " + placementId);
        RewardedVideoAdListener shown = listener;
        StandInAds.showFullscreen("Meta rewarded video " + placementId, () -> shown.onAdClicked(this), () -> {
            // Completion is raised on every close here; the real SDK raises it only when the video
            // plays to its end.
            shown.onRewardedVideoCompleted();
            shown.onRewardedVideoClosed();
        });
        shown.onLoggingImpression(this);
        return true;
    }

    public void destroy() {
        loaded = false;
    }

    public static final class RewardedVideoLoadAdConfig {
        private final RewardedVideoAdListener listener;
        private final String bid;

        RewardedVideoLoadAdConfig(RewardedVideoAdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }

    public static final class RewardedVideoAdLoadConfigBuilder {
        private RewardedVideoAdListener listener;
        private String bid;

        public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The flag is ignored here; in the Audience Network SDK it makes the load fail when
         * caching the video fails.
         */
        public RewardedVideoAdLoadConfigBuilder withFailOnCacheFailureEnabled(boolean enabled) {
            return this;
        }

        public RewardedVideoAdLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public RewardedVideoLoadAdConfig build() {
            return new RewardedVideoLoadAdConfig(listener, bid);
        }
    }
}
