package com.fyber.fairbid.ads

/**
 * The kind of placement an ad was shown in. [internalCode] is the placement's number: 0 banner,
 * 1 interstitial, 2 rewarded.
 */
enum class PlacementType(val internalCode: Int) {
    /**
     * The codes are set explicitly, so reordering the constants does not change them.
     */
    BANNER(0),
    INTERSTITIAL(1),
    REWARDED(2)
}
