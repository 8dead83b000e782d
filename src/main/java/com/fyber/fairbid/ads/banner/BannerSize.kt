package com.fyber.fairbid.ads.banner

/** The banner sizes the SDK asks networks for: the smart (screen-wide) banner or a 300x250 MREC. */
enum class BannerSize {
    /**
     * SMART is the size used when no size is set on the options.
     */
    SMART, MREC
}
