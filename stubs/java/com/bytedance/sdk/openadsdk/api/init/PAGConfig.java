// Stand-in for the Pangle SDK's start configuration and its consent settings.
package com.bytedance.sdk.openadsdk.api.init;

import android.util.Log;

import com.bytedance.sdk.openadsdk.api.PangleStandIn;

public final class PAGConfig {
    private final String appId;
    private final int gdprConsent;
    private final int childDirected;
    private final int doNotSell;

    private PAGConfig(Builder builder) {
        appId = builder.appId;
        gdprConsent = builder.gdprConsent;
        childDirected = builder.childDirected;
        doNotSell = builder.doNotSell;
    }

    public String getAppId() {
        return appId;
    }

    /** Changes the GDPR consent of the started SDK (0: consent, 1: no consent). */
    public static void setGDPRConsent(int consent) {
        Log.d(PangleStandIn.TAG, "GDPR consent " + consent);
    }

    @Override
    public String toString() {
        return "app id " + appId + ", GDPR consent " + gdprConsent + ", child directed " + childDirected + ", do not sell " + doNotSell;
    }

    public static final class Builder {
        private String appId;
        private int gdprConsent = -1;
        private int childDirected = -1;
        private int doNotSell = -1;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * This and the next two setters ignore their argument, which Pangle's builder stores in
         * the config.
         */
        public Builder supportMultiProcess(boolean support) {
            return this;
        }

        public Builder useTextureView(boolean use) {
            return this;
        }

        public Builder setUserData(String userData) {
            return this;
        }

        public Builder setGDPRConsent(int consent) {
            gdprConsent = consent;
            return this;
        }

        public Builder setChildDirected(int childDirected) {
            this.childDirected = childDirected;
            return this;
        }

        public Builder setDoNotSell(int doNotSell) {
            this.doNotSell = doNotSell;
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig(this);
        }
    }
}
