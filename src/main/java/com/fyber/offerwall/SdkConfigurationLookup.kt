package com.fyber.offerwall

import com.fyber.fairbid.internal.Constants.AdType

/**
 * Maps each ad type to its settings in this configuration.
 */
internal fun SdkConfiguration.configurationFor(adType: AdType): AdTypeConfiguration {
    // This when is returned, so it must be exhaustive: a new AdType fails to compile until it is
    // mapped here.
    return when (adType) {
        AdType.BANNER -> bannerConfiguration()
        AdType.INTERSTITIAL -> interstitialConfiguration()
        AdType.REWARDED -> rewardedConfiguration()
        // UNKNOWN has no settings and throws, so callers must resolve the type first.
        AdType.UNKNOWN -> throw IllegalArgumentException("Should not happen™")
    }
}
