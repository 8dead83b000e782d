/*
 * Fetches an Amazon banner for a known bid and reports clicks to the ad display. load either fails
 * the fetch future at once for programmatic loads or posts ad creation to the UI thread executor
 * and returns the still-pending future. requestAd builds the DTBAdView with an
 * AmazonBannerListener bound to this adapter, starts the fetch with the bid info and keeps the
 * view.
 */
package com.fyber.offerwall

import com.amazon.device.ads.DTBAdView
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService

class FetchableAdapter(
    price: Double,
    private val bidInfo: String,
    val width: Int,
    val height: Int,
    fetchFuture: SettableFuture<DisplayableFetchResult>,
    private val uiThreadExecutor: ExecutorService,
    private val contextReference: ContextReference,
    private val apsApiWrapper: ApsApiWrapper,
    val screenUtils: ScreenUtils,
    val adDisplay: AdDisplay
) : PendingFetch(price, fetchFuture), CachedAdResultListener<Unit, Unit>, AdInteractionListener {

    /**
     * Assigned only inside requestAd on the UI executor; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dtbAdView: DTBAdView

    fun load(params: FetchOptions): SettableFuture<DisplayableFetchResult> {
        if (params.isPmnLoad) {
            // Amazon doesn't have programmatic banners.
            fetchFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.NO_FILL,
                        "AmazonBannerAdapter - Amazon does not have programmatic banners."
                    )
                )
            )
        } else {
            Logger.debug("AmazonBannerAdapter - load() called")
            // The future is returned before this runs, so completion happens later and not inside
            // load.
            uiThreadExecutor.execute(Runnable { requestAd(this) })
        }
        return fetchFuture
    }

    override fun onClick() {
        Logger.debug("AmazonBannerAdapter - onClick() triggered")
        // Each click pushes true onto the display's click stream.
        adDisplay.clickEventStream.sendEvent(true)
    }

    companion object {
        /**
         * Uses the application context, so the view is not tied to an activity. The view is stored
         * only after fetchAd has been called on it.
         */
        fun requestAd(adapter: FetchableAdapter) {
            val context = adapter.contextReference.applicationContext
            val listener = AmazonBannerListener(adapter)
            val adView = DTBAdView(context, listener)
            adView.fetchAd(adapter.bidInfo)
            adapter.dtbAdView = adView
        }
    }
}
