/*
 * Immutable ad request settings for format, size, count, timeout, cacheability and tag. They are
 * set once through one of three constructors.
 */
package com.fyber.offerwall;

/**
 * Ad Configuration
 */
public final class AdConfig {

    /** Expected Ad API format code */
    public final int format;
    /** The custom tag */
    public final String tag;
    public final int timeout;
    public final boolean cacheable;
    public final int width;
    public final int height;
    public final int maxCount;

    public AdConfig(final int format,
                    final int width,
                    final int height,
                    final int maxCount) {
        // Delegates with cacheable false and an empty tag, so timeout ends up 0.
        this(format, width, height, maxCount, false, "");
    }

    public AdConfig(int format,
                    int width,
                    int height,
                    int maxCount,
                    boolean cacheable,
                    String tag) {
        this.format = format;
        this.tag = tag;
        // The four- and six-argument constructors always leave timeout at 0.
        this.timeout = 0;
        this.cacheable = cacheable;
        this.width = width;
        this.height = height;
        this.maxCount = maxCount;
    }

    /**
     * Fixes format and maxCount to 3, cacheable to true and tag to null, taking only size and
     * timeout from the caller.
     */
    public AdConfig(final int width,
                    final int height,
                    final int timeout) {
        this.format = 3;
        this.tag = null;
        this.timeout = timeout;
        this.cacheable = true;
        this.width = width;
        this.height = height;
        this.maxCount = 3;
    }
}
