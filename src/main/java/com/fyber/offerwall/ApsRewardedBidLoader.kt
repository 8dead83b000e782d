/*
 * Loads rewarded bids from the APS API through the shared bid-loader base class. Each decoded
 * price and bid turns into a rewarded adapter that gets this loader's fetch future, UI executor,
 * context and API wrapper.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService

internal class ApsRewardedBidLoader(fetchResultFuture: SettableFuture<DisplayableFetchResult>,
    uiThreadExecutorService: ExecutorService,
    contextReference: ContextReference,
    apsApiWrapper: ApsApiWrapper,
    decodePricePoint: PricePointDecoder) : ApsBidLoader<AmazonRewardedAdapter>(
        fetchResultFuture,
        uiThreadExecutorService,
        contextReference,
        apsApiWrapper,
        decodePricePoint,
        { ad -> ad.loadAd() }
) {

    // The adapter also gets a new display of its own.
    override fun createAd(price: Double, bidInfo: String): AmazonRewardedAdapter {
        return AmazonRewardedAdapter(
            price,
            bidInfo,
            fetchResultFuture,
            uiThreadExecutorService,
            contextReference,
            apsApiWrapper,
            AdDisplayFactory.createDisplay("newBuilder().build()")
        )
    }
}
