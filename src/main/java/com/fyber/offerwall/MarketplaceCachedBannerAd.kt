/*
 * Loads a marketplace banner through the bridge and shows it in a centered container on the
 * foreground activity. load() passes the auction response and headers to the bridge, together with
 * a listener that holds this ad and the fetch future. show() returns the AdDisplay at once and
 * does the view work on the UI executor. The outcome arrives later on the display stream, as
 * either a banner wrapper or an internal error.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerAd
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge
import java.util.concurrent.ExecutorService
import org.json.JSONObject

class MarketplaceCachedBannerAd(
    val contextRef: ContextReference,
    val uiThreadExecutorService: ExecutorService,
    val placementId: String,
    val marketplaceBridge: MarketplaceBridge,
    val adDisplay: AdDisplay
) : MarketplaceAd() {
    /**
     * Starts as null. If it is still null when show runs, showInView is skipped, but a wrapper
     * around null is still reported.
     */
    var banner: MarketplaceBannerAd? = null

    override fun show(): AdDisplay {
        Logger.debug("MarketplaceCachedBannerAd - show() called")

        // Android views must be built on the UI thread. Because this block runs after show() has
        // returned, callers learn the result only from the display stream.
        uiThreadExecutorService.execute {
            val foregroundActivity = contextRef.foregroundActivity
            if (foregroundActivity != null) {
                val container = CenteredFrameLayout(foregroundActivity).apply {
                    this.contentDescription = "FmpNetwork_Banner"
                    this.tag = "FmpNetwork_Banner"
                }

                // The wrapper pairs the banner with its container, and it is what the display
                // result carries. The show callback receives both this ad and the wrapper.
                val bannerWrapper = MarketplaceBannerWrapper(banner, container)
                banner?.showInView(container, MarketplaceBannerShowCallback(this, bannerWrapper))

                adDisplay.displayEventStream.sendEvent(DisplayResult(bannerWrapper))
            } else {
                // With no foreground activity, nothing is shown and an internal error with
                // RequestFailure.UNKNOWN is sent instead.
                adDisplay.displayEventStream.sendEvent(
                    DisplayResult(
                        DisplayResult.Error(
                            DisplayResult.ErrorType.INTERNAL_ERROR,
                            "There's no foreground activity to show the banner",
                            RequestFailure.UNKNOWN
                        )
                    )
                )
            }
        }

        return adDisplay
    }

    override fun load(
        fetchResult: SettableFuture<DisplayableFetchResult>,
        auctionResponseBody: JSONObject,
        headers: Map<String, String>
    ) {
        Logger.debug("MarketplaceCachedBannerAd - load() called")

        // load() never sets fetchResult itself; it hands the future to the load listener.
        marketplaceBridge.loadBannerAd(
            placementId,
            auctionResponseBody,
            headers,
            MarketplaceBannerLoadListener(this, fetchResult)
        )
    }

    /**
     * Reports available whether or not a banner has been loaded.
     */
    override fun isAvailable() = true
}
