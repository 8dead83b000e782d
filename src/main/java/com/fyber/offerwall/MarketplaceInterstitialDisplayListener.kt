/*
 * Maps marketplace interstitial display callbacks onto the cached ad's AdDisplay: show sends
 * SUCCESS to the display stream, close completes the close future with true, and click sends true
 * to the click stream.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdShowError
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialDisplayEventsListener

internal class MarketplaceInterstitialDisplayListener(
    private val cachedInterstitialAd: MarketplaceCachedInterstitialAd
) : MarketplaceInterstitialDisplayEventsListener {

    override fun onShow() {
        Logger.debug("MarketplaceCachedInterstitialAd - onImpression() called")
        cachedInterstitialAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }
    /**
     * Show errors produce no event, so the display stream receives no failure from this listener.
     */
    override fun onShowError(adError: MarketplaceAdShowError) { }

    override fun onClose() {
        Logger.debug("MarketplaceCachedInterstitialAd - onClose() called")
        cachedInterstitialAd.adDisplay.closeListener.set(true)
    }

    override fun onClick() {
        Logger.debug("MarketplaceCachedInterstitialAd - onClick() called")
        cachedInterstitialAd.adDisplay.clickEventStream.sendEvent(true)
    }
}
