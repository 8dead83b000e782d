// Stand-in for the AppLovin SDK's banner sizes (com.applovin.sdk.AppLovinAdSize), in dp.
package com.applovin.sdk;

/**
 * Unlike AppLovin, no MREC (300x250) size is defined here.
 */
public final class AppLovinAdSize {

    public static final AppLovinAdSize BANNER = new AppLovinAdSize(320, 50);
    public static final AppLovinAdSize LEADER = new AppLovinAdSize(728, 90);

    private final int width;
    private final int height;

    private AppLovinAdSize(int width, int height) {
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
