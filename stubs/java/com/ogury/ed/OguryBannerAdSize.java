// Stand-in for the Ogury SDK's banner sizes.
package com.ogury.ed;

public enum OguryBannerAdSize {
    /**
     * This stub has only the 320x50 size, while the Ogury SDK also offers MPU_300x250.
     */
    SMALL_BANNER_320x50(320, 50);

    private final int width;
    private final int height;

    OguryBannerAdSize(int width, int height) {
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
