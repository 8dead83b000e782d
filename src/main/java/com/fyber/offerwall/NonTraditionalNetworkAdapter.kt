package com.fyber.offerwall

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.abstr.NetworkAdapter

/**
 * An adapter of a non-traditional network (network type 4): it fetches alongside the waterfall
 * and tells the price of what it loaded.
 */
abstract class NonTraditionalNetworkAdapter : NetworkAdapter() {
    /** The cpm of the ad loaded for the instance, or null when it has none. */
    abstract fun getCpm(adType: Constants.AdType, instanceId: String): Double?

    /** The pricing value of the ad loaded for the instance, or null when it has none. */
    abstract fun getPricingValue(adType: Constants.AdType, instanceId: String): Double?
}
