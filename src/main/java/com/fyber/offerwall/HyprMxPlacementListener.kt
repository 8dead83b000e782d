package com.fyber.offerwall

import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.placement.PlacementListener

/**
 * Single global listener that routes callbacks by placement name to the ads in the shared
 * registry.
 */
internal object HyprMxPlacementListener : PlacementListener {

    private val registry = HyprMxPlacementRegistry

    /**
     * Load-phase events go to loadingAds, display events to showingAds; unknown names are ignored.
     */
    override fun onAdAvailable(placement: Placement) {
        registry.loadingAds[placement.name]?.onAdAvailable(placement)
    }

    override fun onAdClosed(placement: Placement, didFinish: Boolean) {
        registry.showingAds[placement.name]?.onAdClosed(placement)
    }

    override fun onAdDisplayError(placement: Placement, error: HyprMXErrors) {
        registry.showingAds[placement.name]?.onAdDisplayError(placement, error)
    }

    override fun onAdNotAvailable(placement: Placement) {
        // Not-available is always reported as NO_FILL.
        registry.loadingAds[placement.name]?.onAdNotAvailable(placement, HyprMXErrors.NO_FILL)
    }

    override fun onAdStarted(placement: Placement) {
        registry.showingAds[placement.name]?.onAdStarted(placement)
    }

    override fun onAdExpired(placement: Placement) {
        // not used
    }
}
