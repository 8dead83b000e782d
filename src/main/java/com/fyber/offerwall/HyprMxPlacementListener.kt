/*
 * Routes HyprMX placement callbacks to per-placement handlers kept in HyprMxPlacementRegistry,
 * looked up by placement name. As a single object, it can be registered once for all placements.
 */
package com.fyber.offerwall

import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.placement.PlacementListener

internal object HyprMxPlacementListener : PlacementListener {

    /**
     * Shared registry; handlers must be registered under the placement name before callbacks
     * arrive.
     */
    private val registry = HyprMxPlacementRegistry

    /**
     * Load-phase events go to loadedAds, display events to displayedAds; unknown names are ignored.
     */
    override fun onAdAvailable(placement: Placement) {
        registry.loadedAds[placement.name]?.onAdAvailable(placement)
    }

    /**
     * didFinish is not passed on; the handler only receives the placement.
     */
    override fun onAdClosed(placement: Placement, didFinish: Boolean) {
        registry.displayedAds[placement.name]?.onAdClosed(placement)
    }

    override fun onAdDisplayError(placement: Placement, error: HyprMXErrors) {
        registry.displayedAds[placement.name]?.onAdDisplayError(placement, error)
    }

    override fun onAdNotAvailable(placement: Placement) {
        // Every not-available event is reported as NO_FILL.
        registry.loadedAds[placement.name]?.onAdNotAvailable(placement, HyprMXErrors.NO_FILL)
    }

    override fun onAdStarted(placement: Placement) {
        registry.displayedAds[placement.name]?.onAdStarted(placement)
    }

    /**
     * Expiry events are ignored, so no handler is told about them.
     */
    override fun onAdExpired(placement: Placement) {
        // not used
    }
}
