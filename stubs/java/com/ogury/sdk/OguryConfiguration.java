// Stand-in for the Ogury SDK's start configuration.
package com.ogury.sdk;

import android.content.Context;

public final class OguryConfiguration {
    private final String assetKey;

    private OguryConfiguration(String assetKey) {
        this.assetKey = assetKey;
    }

    public String getAssetKey() {
        return assetKey;
    }

    public static final class Builder {
        private final String assetKey;

        public Builder(Context context, String assetKey) {
            this.assetKey = assetKey;
        }

        /**
         * This stub drops the pair, while the SDK's builder keeps it.
         */
        public Builder putMonitoringInfo(String key, String value) {
            return this;
        }

        public OguryConfiguration build() {
            return new OguryConfiguration(assetKey);
        }
    }
}
