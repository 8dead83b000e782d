// Stand-in for the ironSource SDK's banner sizes (dp).
package com.ironsource.mediationsdk;

public class ISBannerSize {
    public static final ISBannerSize BANNER = new ISBannerSize(320, 50);
    /**
     * SMART is fixed at 728 by 90 here; in ironSource it is adaptive, 320 by 50 on phones and 728
     * by 90 on tablets.
     */
    public static final ISBannerSize SMART = new ISBannerSize(728, 90);

    private final int width;
    private final int height;

    public ISBannerSize(int width, int height) {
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
