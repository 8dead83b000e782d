// Stand-in for the AdColony SDK's banner sizes (com.adcolony.sdk.AdColonyAdSize), in dp.
package com.adcolony.sdk;

public class AdColonyAdSize {

    public static final AdColonyAdSize BANNER = new AdColonyAdSize(320, 50);
    public static final AdColonyAdSize LEADERBOARD = new AdColonyAdSize(728, 90);

    private final int width;
    private final int height;

    /**
     * Private here, unlike the SDK, so no custom sizes.
     */
    private AdColonyAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
