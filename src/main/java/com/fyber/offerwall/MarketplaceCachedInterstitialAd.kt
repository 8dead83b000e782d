/*
 * Wraps a marketplace interstitial for one placement. load() hands the auction response and
 * headers to the marketplace bridge, together with a listener that gets this object and the fetch
 * future. show() displays the ad in the foreground activity, and isAvailable() asks the ad itself.
 * marketplaceAd starts null, so isAvailable() returns false until it has been set.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialAd as BridgeInterstitialAd
import org.json.JSONObject

internal class MarketplaceCachedInterstitialAd(
    private val contextReference: ContextReference,
    private val placementId: String,
    private val marketplaceBridge: MarketplaceBridge,
    val adDisplay: AdDisplay
) : MarketplaceAd() {

    // Set once the bridge has loaded the interstitial
    var marketplaceAd: BridgeInterstitialAd? = null

    override fun load(
        fetchResult: SettableFuture<DisplayableFetchResult>,
        auctionResponseBody: JSONObject,
        headers: Map<String, String>
    ) {
        Logger.debug("MarketplaceCachedInterstitialAd - load() called")

        // This method only starts the bridge load and returns; the fetch future goes to the
        // listener rather than being completed here.
        marketplaceBridge.loadInterstitialAd(
            placementId,
            auctionResponseBody,
            headers,
            MarketplaceCachedInterstitialListener(this, fetchResult)
        )
    }

    override fun isAvailable(): Boolean {
        // Comparing with true turns a null ad into false instead of null.
        return marketplaceAd?.isAvailable() == true
    }

    override fun show(): AdDisplay {
        Logger.debug("MarketplaceCachedInterstitialAd - show() called")

        val activity = contextReference.foregroundActivity
        if (activity != null) {
            marketplaceAd?.show(activity, MarketplaceInterstitialDisplayListener(this))
        } else {
            // Without a foreground activity, the failure is reported as an INTERNAL_ERROR display
            // result with no request failure attached, and show() still returns adDisplay.
            adDisplay.displayEventStream.sendEvent(
                DisplayResult(
                    DisplayResult.Error(
                        DisplayResult.ErrorType.INTERNAL_ERROR,
                        "There's no foreground activity to show the interstitial",
                        null
                    )
                )
            )
        }

        return adDisplay
    }
}
