package com.fyber.offerwall

import com.fyber.fairbid.internal.Constants.AdType

/**
 * Maps each ad type to its handler from this factory.
 */
internal fun CachedAdFactory.resolveCachedAd(adType: AdType): AdTypeConfiguration {
    return when (adType) {
        AdType.BANNER -> bannerHandler()
        AdType.INTERSTITIAL -> interstitialHandler()
        AdType.REWARDED -> rewardedHandler()
        // UNKNOWN has no handler and throws, so callers must resolve the type first.
        AdType.UNKNOWN -> throw IllegalArgumentException("Should not happen™")
    }
}
