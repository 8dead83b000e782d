/*
 * Base listener for bids that turns a received bid into an ad built by createAd and passes it to
 * the injected loadMethod, failing the fetch future when the price point cannot be decoded.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService

abstract class ApsBidLoader<AdAdapter>(
    val fetchResultFuture: SettableFuture<DisplayableFetchResult>,
    val uiThreadExecutorService: ExecutorService,
    val contextReference: ContextReference,
    val apsApiWrapper: ApsApiWrapper,
    private val decodePricePoint: (String) -> Double,
    private val loadMethod: (AdAdapter) -> Any?
) : BidResultListener {

    override fun onBidReceived(bidInfo: String, encodedPricePoint: String) {
        // A decoded -1.0 means no price: 1.25 leads to createAd(1.25, bidInfo) and a load, while
        // -1.0 sets a configuration-error failure; the success path does not set the future here.
        val price = decodePricePoint(encodedPricePoint).takeIf { it != -1.0 }

        price?.let { validPrice ->
            val ad = createAd(validPrice, bidInfo)

            loadMethod(ad)
        } ?: kotlin.run {
            fetchResultFuture.set(
                DisplayableFetchResult(
                FetchFailure(RequestFailure.CONFIGURATION_ERROR, "unknown price point")
            ))
        }
    }

    abstract fun createAd(price: Double, bidInfo: String): AdAdapter
}
