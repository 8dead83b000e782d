/*
 * Represents a marketplace rewarded ad for one placement: load forwards the auction response body
 * and headers to the bridge, and a MarketplaceRewardedLoadListener completes the fetch future.
 * rewardedAd stays null until something assigns it, and while it is null the ad is unavailable.
 * show() needs a foreground activity; without one it reports an internal display error.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedAd
import org.json.JSONObject

class MarketplaceCachedRewardedAd(
    private val contextReference: ContextReference,
    private val placementId: String,
    private val marketplaceBridge: MarketplaceBridge,
    val adDisplay: AdDisplay,
) : MarketplaceAd() {

    var rewardedAd: MarketplaceRewardedAd? = null

    override fun load(
        fetchResult: SettableFuture<DisplayableFetchResult>,
        auctionResponseBody: JSONObject,
        headers: Map<String, String>
    ) {
        Logger.debug("MarketplaceCachedRewardedAd - load() called")
        marketplaceBridge.loadRewardedAd(
            placementId,
            auctionResponseBody,
            headers,
            MarketplaceRewardedLoadListener(this, fetchResult)
        )
    }

    override fun isAvailable(): Boolean =
        rewardedAd?.isAvailable() ?: false

    override fun show(): AdDisplay {
        Logger.debug("MarketplaceCachedRewardedAd - show() called")

        // With an activity but a null rewardedAd, nothing is shown and no display event is sent;
        // the ?: branch runs only when the activity is null.
        contextReference.foregroundActivity?.also {
            rewardedAd?.show(it, MarketplaceCachedRewardedAdListener(this))
        } ?: run {
            adDisplay.displayEventStream.sendEvent(
                DisplayResult(
                    DisplayResult.Error(
                        DisplayResult.ErrorType.INTERNAL_ERROR,
                        "There's no foreground activity to show the rewarded ad",
                        null
                    )
                )
            )
        }

        return adDisplay
    }
}
