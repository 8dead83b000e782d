package com.fyber.offerwall

import java.util.concurrent.ConcurrentHashMap

/**
 * HyprMX's ads by placement name: one per placement while it loads or waits to show
 * ([loadedAds]), then while it is on screen ([displayedAds]). The SDK's placement listeners are
 * global and find the ad of a placement here.
 */
internal abstract class AdCache<T> {
    /**
     * Concurrent maps take no null keys or values. Putting a placement again replaces its earlier
     * ad.
     */
    val loadedAds: MutableMap<String, T> = ConcurrentHashMap()
    val displayedAds: MutableMap<String, T> = ConcurrentHashMap()
}

/** HyprMX's interstitials by placement name. */
internal object HyprMxPlacementRegistry : AdCache<HyprMXCachedInterstitialAd>()

/** HyprMX's rewarded ads by placement name. */
internal object RewardedAdCache : AdCache<HyprMXRewardedAd>()

/** HyprMX's banners by placement name, until shown or failed. */
internal object AdsCache {
    /**
     * Same rule: one banner per placement name, and a later put replaces it.
     */
    val bannerAds: MutableMap<String, HyprMXCachedBannerAd> = ConcurrentHashMap()
}
