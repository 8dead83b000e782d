/*
 * Loads APS interstitial bids: it passes its dependencies and AdapterStopAction up to the shared
 * bid loader, and supplies the step that turns a decoded price and bid info into an interstitial
 * adapter.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService

/** APS interstitial bid loader: each decoded bid becomes an interstitial that loads at once. */
internal class ApsInterstitialBidLoader(
    fetchResultFuture: SettableFuture<DisplayableFetchResult>,
    uiThreadExecutorService: ExecutorService,
    contextReference: ContextReference,
    apsApiWrapper: ApsApiWrapper,
    decodePricePoint: PricePointDecoder
) : ApsBidLoader<AmazonInterstitialAdapter>(
    fetchResultFuture, uiThreadExecutorService, contextReference, apsApiWrapper, decodePricePoint, AdapterStopAction
) {
    /**
     * Each adapter gets a new AdDisplay built with default settings and shares this loader's fetch
     * future, UI executor, context reference and APS wrapper.
     */
    override fun createAd(price: Double, bidInfo: String) = AmazonInterstitialAdapter(
        price, bidInfo, fetchResultFuture, uiThreadExecutorService, contextReference, apsApiWrapper,
        AdDisplay.newBuilder().build()
    )
}
