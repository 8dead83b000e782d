/*
 * Fetches an Amazon interstitial from a bid string, reports the outcome through the pending
 * fetch's future, and then relays display events to an AdDisplay. loadAd hands loadInterstitial to
 * the UI-thread executor and returns the future at once. The load either fails at once when there
 * is no foreground activity, or builds an interstitial with the subclass's listener, whose
 * callbacks reach onLoad or onLoadError. Subclasses supply that listener and the log tag.
 */
package com.fyber.offerwall

import com.amazon.device.ads.DTBAdInterstitial
import com.amazon.device.ads.DTBAdInterstitialListener
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService

internal abstract class AmazonFullscreenAdapter(
    price: Double,
    val bidInfo: String,
    fetchFuture: SettableFuture<DisplayableFetchResult>,
    val uiThreadExecutor: ExecutorService,
    val contextReference: ContextReference,
    val apsApiWrapper: ApsApiWrapper,
    val adDisplay: AdDisplay
) : PendingFetch(price, fetchFuture), CachedAdResultListener<Unit, Unit>,
    AdLifecycleCallbacks<Unit> {

    lateinit var interstitial: DTBAdInterstitial

    /**
     * Runs on the UI-thread executor. When there is no foreground activity it completes the future
     * with an INTERNAL failure and builds nothing.
     */
    private fun loadInterstitial() {
        val activity = contextReference.foregroundActivity

        if (activity != null) {
            interstitial =
                apsApiWrapper.buildInterstitial(activity, getListener()).apply { fetchAd(bidInfo) }
        } else {
            fetchFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.INTERNAL,
                        "There's no foreground activity"
                    )
                )
            )
        }
    }

    /**
     * Returns the future given to the constructor before the load has run, so callers wait on the
     * future, not on this call.
     */
    fun loadAd(): SettableFuture<DisplayableFetchResult> {
        Logger.debug("${getLogTag()} - load() called")

        uiThreadExecutor.execute {
            loadInterstitial()
        }
        return fetchFuture
    }

    /**
     * Wraps the interstitial assigned in loadInterstitial, with the price and log tag, into the
     * cached ad that is shown later.
     */
    override fun onLoad(ad: Unit) {
        Logger.debug("${getLogTag()} - onLoad() triggered")
        fetchFuture.set(DisplayableFetchResult(
            AmazonCachedFullscreenAd(getLogTag(), price, interstitial, contextReference, adDisplay)))
    }

    /**
     * Every load error is reported as NO_FILL, since the error value carries no detail.
     */
    override fun onLoadError(loadError: Unit) {
        Logger.debug("${getLogTag()} - onLoadError() triggered")
        fetchFuture.set(DisplayableFetchResult(FetchFailure.NO_FILL))
    }

    override fun onClick() {
        Logger.debug("${getLogTag()} - onClick() triggered")
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onClose() {
        Logger.debug("${getLogTag()} - onClose() triggered")
        adDisplay.closeListener.set(true)
    }

    override fun onImpression() {
        Logger.debug("${getLogTag()} - onImpression() triggered")
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    abstract fun getListener(): DTBAdInterstitialListener

    abstract fun getLogTag(): String
}
