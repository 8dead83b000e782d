package com.fyber.offerwall

import com.fyber.fairbid.internal.Constants

/** The ad type as sent in events: 0 banner, 1 interstitial, 2 rewarded. */
object AdTypeMapper {
    @JvmStatic
    fun toId(adType: Constants.AdType): Int = when (adType) {
        Constants.AdType.BANNER -> 0
        Constants.AdType.INTERSTITIAL -> 1
        Constants.AdType.REWARDED -> 2
        // UNKNOWN maps to -1, which is outside the 0 to 2 range that events use.
        Constants.AdType.UNKNOWN -> -1
    }
}
