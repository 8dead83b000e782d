/*
 * Interstitial ad for one named HyprMX placement, tracked in a shared registry of loaded and
 * displayed ads keyed by placement name. Loading and showing both run on the UI executor, and the
 * placement listener routes results back to the callback methods here. Showing moves the entry
 * from loaded to displayed. Each end callback acts only if it still finds its entry, so repeated
 * callbacks for the same name do nothing.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.Placement
import java.util.concurrent.ExecutorService

internal class HyprMXCachedInterstitialAd(
    private val hyprMXWrapper: HyprMXWrapper,
    val fetchFuture: SettableFuture<DisplayableFetchResult>,
    private val placementName: String,
    private val uiThreadExecutorService: ExecutorService,
    private val adDisplay: AdDisplay
) : CachedAd {

    private val adsCache: AdCache<HyprMXCachedInterstitialAd> = HyprMxPlacementRegistry
    /**
     * Set only inside loadPlacement on the UI executor. Reading it before that has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var hyprmxPlacement: Placement

    fun loadAd() {
        uiThreadExecutorService.execute { loadPlacement() }
    }

    override fun isAvailable(): Boolean {
        return hyprmxPlacement.isAdAvailable
    }

    override fun show(): AdDisplay {
        uiThreadExecutorService.execute { showPlacement() }
        return adDisplay
    }

    private fun loadPlacement() {
        val placement = hyprMXWrapper.hyprMX.getPlacement(placementName)
        placement.setPlacementListener(HyprMxPlacementListener)
        placement.loadAd()
        hyprmxPlacement = placement
    }

    private fun showPlacement() {
        if (hyprmxPlacement.isAdAvailable) {
            // Registering under displayedAds before showAd lets onAdClosed and onAdDisplayError
            // find this ad by its placement name.
            adsCache.loadedAds.remove(placementName)
            adsCache.displayedAds[placementName] = this
            hyprmxPlacement.showAd()
        } else {
            Logger.error("HyprMXCachedInterstitialAd - HyprMX ad is not ready.")
            // With no ad ready, the display stream gets NOT_READY and the registry is left
            // unchanged.
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
    }

    // The placement callbacks HyprMxPlacementListener routes here: a load ends in the fetch future
    // (a failed one frees the placement); a show ends when the ad closes or fails to display.
    fun onAdAvailable(placement: Placement) {
        fetchFuture.set(DisplayableFetchResult(this))
    }

    fun onAdNotAvailable(placement: Placement, error: HyprMXErrors) {
        // remove returns null once the name is gone, so only the first failure for a registered
        // placement resolves the fetch.
        if (adsCache.loadedAds.remove(placement.name) != null) {
            fetchFuture.set(DisplayableFetchResult(FetchFailure(error.toRequestFailure(), error.toString())))
        }
    }

    fun onAdStarted(placement: Placement) {
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    fun onAdClosed(placement: Placement) {
        if (adsCache.displayedAds.remove(placement.name) != null) {
            adDisplay.closeListener.set(true)
        }
    }

    fun onAdDisplayError(placement: Placement, error: HyprMXErrors) {
        if (adsCache.displayedAds.remove(placement.name) != null) {
            adDisplay.displayEventStream.sendEvent(
                DisplayResult(DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, error.toString(), null))
            )
        }
    }
}
