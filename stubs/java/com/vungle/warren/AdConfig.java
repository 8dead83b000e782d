// Stand-in for the Vungle SDK's play settings (com.vungle.warren.AdConfig) and its banner sizes.
package com.vungle.warren;

public class AdConfig {
    public enum AdSize {
        BANNER(320, 50), BANNER_LEADERBOARD(728, 90);

        final int width;
        final int height;

        AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    boolean muted;
    int adOrientation;

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setAdOrientation(int orientation) {
        adOrientation = orientation;
    }
}
