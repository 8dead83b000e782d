/*
 * Loads and shows an InMobi interstitial as a cached rewarded ad, from programmatic markup or as a
 * plain waterfall request. Each load builds a fresh listener bound to the caller's future and a
 * new interstitial on the application context. A missing context or missing markup fails the
 * future here, and otherwise the future is left to the listener. Availability follows the
 * interstitial's ready state. show either posts the display to the UI executor or sends NOT_READY
 * on the same AdDisplay it returns.
 */
package com.fyber.offerwall

import android.content.Context
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.ads.PMNAd
import com.inmobi.ads.InMobiInterstitial
import java.util.concurrent.ExecutorService

internal class InMobiCachedRewardedAd(
    private val placementId: Long,
    private val contextReference: ContextReference,
    private val cpraExtra: Map<String, String>,
    private val uiExecutor: ExecutorService,
    val adDisplay: AdDisplay
) : LoadableCachedAd() {

    private lateinit var adListener: InMobiCachedRewardedListener
    val logTag = "InMobiCachedRewardedAd ($placementId)"

    /**
     * Null until a load creates it; a null or not-ready interstitial makes isAvailable return
     * false.
     */
    private var interstitial: InMobiInterstitial? = null
    override fun isAvailable(): Boolean = interstitial?.isReady ?: false

    override fun loadPmn(
        pmnAd: PMNAd,
        fetchResult: SettableFuture<DisplayableFetchResult>
    ) {
        Logger.debug("$logTag - loadPmn() called. PMN = $pmnAd")
        this@InMobiCachedRewardedAd.adListener =
            InMobiCachedRewardedListener(this@InMobiCachedRewardedAd, fetchResult)

        // With no application context the future fails with CONFIGURATION_ERROR. With a context
        // but null or empty markup it fails with INTERNAL. No interstitial is created in either
        // case.
        contextReference.applicationContext?.let { context: Context ->
            pmnAd.markup?.takeIf { it.isNotEmpty() }?.let { markup ->
                val interstitial = InMobiInterstitial(context, placementId, adListener).apply {
                    // Map plus applies the cpraExtra entries after the defaults, so a key present
                    // in both takes the cpraExtra value.
                    setExtras(InMobiConstants.defaultExtras + cpraExtra)
                    setListener(adListener)
                    // Kotlin's toByteArray encodes the markup as UTF-8.
                    load(markup.toByteArray())
                }

                this@InMobiCachedRewardedAd.interstitial = interstitial
            } ?: run {
                Logger.debug("$logTag - markup is null.")
                fetchResult.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.INTERNAL,
                            "PMN markup is null"
                        )
                    )
                )
            }
        } ?: run {
            fetchResult.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "No Context"
                    )
                )
            )
        }
    }

    /** Loads a waterfall (not programmatic) rewarded ad of the placement; the listener completes [fetchResult]. */
    override fun load(fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("$logTag - load() called")
        adListener = InMobiCachedRewardedListener(this, fetchResult)
        val context = contextReference.applicationContext
        if (context == null) {
            fetchResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No Context")))
            return
        }
        interstitial = InMobiInterstitial(context, placementId, adListener).apply {
            setExtras(InMobiConstants.defaultExtras + cpraExtra)
            setListener(adListener)
            load()
        }
    }

    override fun show(): AdDisplay {
        Logger.debug("$logTag - show() called")

        if (isAvailable()) {
            // The ad is shown on the UI executor, so show returns before it appears, and results
            // arrive through the returned AdDisplay.
            uiExecutor.execute {
                showAd(this)
            }
        } else {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }

        return adDisplay
    }

    companion object {
        /**
         * Rereads the field on the executor thread and logs an error instead of showing if it has
         * become null.
         */
        private fun showAd(ad: InMobiCachedRewardedAd) {
            ad.interstitial?.show() ?: Logger.error("${ad.logTag} - Rewarded ad was not loaded")
        }
    }

}
