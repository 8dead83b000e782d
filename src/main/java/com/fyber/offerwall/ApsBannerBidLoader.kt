/*
 * Loads APS banner bids and wraps each decoded bid in a FetchableAdapter sized to this banner. The
 * base loader takes the fetch future, the UI executor, the context, the API wrapper and the price
 * decoder. The fetch options reach it as a FetchOptionsAdapterAction. Width, height and
 * screenUtils are kept here only so createAd can pass them on.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.ContextReference

import java.util.concurrent.ExecutorService

import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class ApsBannerBidLoader(
    private val width: Int,
    private val height: Int,
    private val screenUtils: ScreenUtils,
    fetchOptions: FetchOptions,
    fetchResultFuture: SettableFuture<DisplayableFetchResult>,
    uiThreadExecutorService: ExecutorService,
    contextReference: ContextReference,
    apsApiWrapper: ApsApiWrapper,
    decodePricePoint: PricePointDecoder
) : ApsBidLoader<FetchableAdapter>(
    fetchResultFuture,
    uiThreadExecutorService,
    contextReference,
    apsApiWrapper,
    decodePricePoint,
    FetchOptionsAdapterAction(fetchOptions)
) {

    /**
     * Called with the decoded cpm and the raw bid info. The result shares this loader's future,
     * executor and context, so the new ad completes the same fetch.
     */
    override fun createAd(
        cpm: Double,
        bidInfo: String,
    ): FetchableAdapter {
        // Every created adapter gets a new display from AdDisplayFactory, so no display is shared
        // between bids.
        return FetchableAdapter(
            cpm,
            bidInfo,
            width,
            height,
            fetchResultFuture,
            uiThreadExecutorService,
            contextReference,
            apsApiWrapper,
            screenUtils,
            AdDisplayFactory.createDisplay("newBuilder().build()")
        )
    }
}
