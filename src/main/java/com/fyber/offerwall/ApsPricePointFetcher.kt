package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.ContextReference
import java.util.concurrent.ExecutorService

class ApsPricePointFetcher(fetchResultFuture: SettableFuture<*>,
    uiThreadExecutorService: ExecutorService,
    contextReference: ContextReference,
    apsApiWrapper: ApsApiWrapper,
    decodePricePoint: PricePointDecoder) : ApsBidLoader(
        fetchResultFuture,
        uiThreadExecutorService,
        contextReference,
        apsApiWrapper,
        decodePricePoint,
        AdapterCleanupLambda
) {

    /**
     * Each decoded bid becomes a rewarded ad that shares this loader's future, UI executor,
     * context and API wrapper, and gets its own new AdDisplay.
     */
    override fun createAd(price: Double, bidInfo: String): Any {
        return AmazonCachedRewardedAd(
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
