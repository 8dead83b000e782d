/*
 * Loads and shows one HyprMX rewarded placement as a cached ad, running both steps on the given UI
 * executor. Loading gets the placement by name from the wrapper, attaches the shared rewarded
 * listener, starts its load and stores it. Showing checks availability, moves this ad from the
 * cache's loaded map to its displayed map and calls showAd; otherwise it logs and sends NOT_READY.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.hyprmx.android.sdk.placement.Placement
import java.util.concurrent.ExecutorService

internal class HyprMXRewardedAd(
        val hyprMXWrapper: HyprMXWrapper,
        val fetchFuture: SettableFuture<DisplayableFetchResult>,
        val placementName: String,
        val uiThreadExecutorService: ExecutorService,
        val adDisplay: AdDisplay
) : CachedAd {

    val adsCache: AdCache<HyprMXRewardedAd> = RewardedAdCache
    /**
     * Assigned on the UI executor by createAndLoadPlacement, and reading a lateinit before that
     * throws, so loadAd must come before isAvailable and show.
     */
    lateinit var hyprmxPlacement: Placement
    var rewardEarned = false

    fun loadAd() {
        uiThreadExecutorService.execute { createAndLoadPlacement() }
    }

    override fun isAvailable() : Boolean = hyprmxPlacement.isAdAvailable

    override fun show() : AdDisplay {
        uiThreadExecutorService.execute { showPlacementWhenReady() }
        return adDisplay
    }

    private fun createAndLoadPlacement() = with(hyprMXWrapper) {
        val placement = hyprMX.getPlacement(placementName)
        placement.setPlacementListener(HyprMxRewardedPlacementListener)
        placement.loadAd()
        hyprmxPlacement = placement
    }

    private fun showPlacementWhenReady() {
        if (hyprmxPlacement.isAdAvailable) {
            adsCache.loadedAds.remove(placementName)
            adsCache.displayedAds.put(placementName, this)

            hyprmxPlacement.showAd()
        } else {
            Logger.error("HyprMXCachedRewardedAd - HyprMX ad is not ready.")
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
    }

}
