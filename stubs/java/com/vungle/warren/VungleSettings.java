// Stand-in for the Vungle SDK's start settings (com.vungle.warren.VungleSettings).
package com.vungle.warren;

public final class VungleSettings {
    final boolean androidIdOptOut;

    private VungleSettings(boolean androidIdOptOut) {
        this.androidIdOptOut = androidIdOptOut;
    }

    public static final class Builder {
        private boolean androidIdOptOut;

        public Builder setAndroidIdOptOut(boolean optOut) {
            androidIdOptOut = optOut;
            return this;
        }

        public VungleSettings build() {
            return new VungleSettings(androidIdOptOut);
        }
    }
}
