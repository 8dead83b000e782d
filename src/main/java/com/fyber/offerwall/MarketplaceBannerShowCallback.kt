/*
 * One instance serves each shown marketplace banner and forwards the marketplace's show and click
 * events to that cached banner's display. The wrapper is used only for the size written to the
 * log.
 */
package com.fyber.offerwall

import com.fyber.fairbid.internal.Logger
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerDisplayEventsListener

/** Passes a shown marketplace banner's events to its display. */
internal class MarketplaceBannerShowCallback(
    private val cachedBannerAd: MarketplaceCachedBannerAd,
    private val bannerWrapper: MarketplaceBannerWrapper
) : MarketplaceBannerDisplayEventsListener {
    override fun onShow() {
        Logger.debug("MarketplaceCachedBannerAd - onImpression() called, ${bannerWrapper.getAdWidth()}x${bannerWrapper.getAdHeight()}")
        // A show counts as the billable impression.
        cachedBannerAd.adDisplay.billableImpressionListener.set(true)
    }

    override fun onClick() {
        Logger.debug("MarketplaceCachedBannerAd - onClick() called")
        cachedBannerAd.adDisplay.clickEventStream.sendEvent(true)
    }
}
