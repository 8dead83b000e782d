/*
 * Wraps an InMobi interstitial for one placement as a cached ad, loading it from programmatic
 * markup or from the waterfall and showing it through a UI executor. Both load paths create a
 * fresh listener that completes the caller's fetch future, replace the stored interstitial, and
 * merge default extras with CPRA extras before loading. A missing context or missing markup
 * completes the future at once with a failure instead of loading. show() reports NOT_READY unless
 * the stored interstitial is ready; otherwise display results arrive through adDisplay.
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
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.ads.PMNAd
import com.inmobi.ads.InMobiInterstitial
import java.util.concurrent.ExecutorService

internal class InMobiInterstitialAd(
    private val placementId: Long,
    private val contextReference: ContextReference,
    cpraExtra: LinkedHashMap<String, String>,
    private val uiExecutor: ExecutorService,
    val adDisplay: AdDisplay,
) : CachedAd {

    private var interstitial: InMobiInterstitial? = null
    /**
     * Assigned by each load call; reading it before any load throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adListener: InMobiInterstitialListener
    val description = "InMobiCachedInterstitialAd ($placementId)"
    private val cpraExtras: Map<String, String> = cpraExtra

    fun loadPmn(pmnAd: PMNAd, fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("$description - loadPmn() called. PMN = $pmnAd")
        adListener = InMobiInterstitialListener(this, fetchResult)
        // Without an application context the future gets CONFIGURATION_ERROR "No Context"; null or
        // empty markup gets INTERNAL instead.
        contextReference.applicationContext?.also { context ->
            pmnAd.markup?.takeIf { it.isNotEmpty() }?.also { markup ->
                interstitial = InMobiInterstitial(
                    context,
                    placementId,
                    adListener
                ).apply {
                    // With Map plus, a CPRA key that also appears in the defaults replaces the
                    // default value.
                    setExtras(InMobiConstants.defaultExtras + cpraExtras)
                    setListener(adListener)
                    // The markup string is turned into UTF-8 bytes, Kotlin's default charset for
                    // toByteArray.
                    load(markup.toByteArray())
                }
            } ?: run {
                Logger.debug("$description - markup is null.")
                val fetchFailure = FetchFailure(
                    RequestFailure.INTERNAL, "PMN markup is null"
                )
                // The future is completed here, so the listener created above never fires for this
                // call.
                fetchResult.set(DisplayableFetchResult(fetchFailure))
            }
        } ?: DisplayableFetchResult(
            FetchFailure(
                RequestFailure.CONFIGURATION_ERROR,
                "No Context"
            )
        ).also {
            fetchResult.set(it)
        }
    }

    /** Loads a waterfall (not programmatic) interstitial of the placement; the listener completes [fetchResult]. */
    fun load(fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("$description - load() called")
        adListener = InMobiInterstitialListener(this, fetchResult)
        val context = contextReference.applicationContext
        if (context == null) {
            // Returns the same failure as loadPmn's no-context path, before any interstitial is
            // created.
            fetchResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No Context")))
            return
        }
        interstitial = InMobiInterstitial(context, placementId, adListener).apply {
            setExtras(InMobiConstants.defaultExtras + cpraExtras)
            setListener(adListener)
            load()
        }
    }

    /**
     * False before any load, and while the loaded interstitial is not yet ready.
     */
    override fun isAvailable(): Boolean = interstitial?.isReady ?: false

    override fun show(): AdDisplay {
        Logger.debug("$description - show() called")
        if (!isAvailable()) {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        } else {
            // Readiness is checked on the calling thread but the show runs later on uiExecutor,
            // which is why showInterstitial checks for null again.
            uiExecutor.execute {
                showInterstitial()
            }
        }
        return adDisplay
    }

    private fun showInterstitial() {
        // Only a null interstitial reaches the error log, since a non-null show() call yields
        // Unit.
        interstitial?.show()
            ?: Logger.error("InMobiCachedInterstitialAd - Interstitial ad was not loaded")
    }
}
