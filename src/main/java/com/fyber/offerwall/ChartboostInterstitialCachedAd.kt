/*
 * Adapts Chartboost interstitial callbacks to the mediation layer's fetch future and AdDisplay. A
 * load result completes fetchFuture either with this object as the displayable result or with the
 * fetch failure taken from a ChartboostLoadError. show() plays the stored Interstitial only when
 * it reports being cached, and otherwise emits NOT_READY. Impression, click, close and show-error
 * callbacks become events on the shared AdDisplay, and an impression also asks the interceptor for
 * ad metadata for this location.
 */
package com.fyber.offerwall

import com.chartboost.sdk.ads.Interstitial
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.adtransparency.interceptors.chartboost.ChartboostInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import kotlin.Result

internal class ChartboostInterstitialCachedAd(
    val location: String,
    private val metadataProvider: ChartboostInterceptor,
    private val adDisplay: AdDisplay) : EventListeningCachedAd<Any, VerveFetchError> {

    /**
     * Completed by onLoad or onLoadError, whichever runs.
     */
    val fetchFuture: SettableFuture<DisplayableFetchResult> = SettableFuture.create()
    var interstitialAd: Interstitial? = null

    override fun onLoad(ad: Any) {
        Logger.debug("ChartboostInterstitialCachedAd - onLoad() called")
        // Load callbacks deliver the ad as Any. Any type other than Interstitial throws
        // ClassCastException here, before the future is set.
        interstitialAd = ad as Interstitial
        fetchFuture.set(DisplayableFetchResult(this))
    }

    override fun onLoadError(loadError: VerveFetchError) {
        Logger.debug("ChartboostInterstitialCachedAd - onLoadError() called")
        // The cast requires every load error to be a ChartboostLoadError; its fetchFailure becomes
        // the failed fetch result.
        fetchFuture.set(DisplayableFetchResult((loadError as ChartboostLoadError).fetchFailure))
    }

    /**
     * Returns false before any load, and again whenever the loaded ad reports it is no longer
     * cached.
     */
    override fun isAvailable(): Boolean = interstitialAd?.isCached() == true

    override fun onClick() {
        Logger.debug("ChartboostInterstitialCachedAd - onClick() called")
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onClose() {
        Logger.debug("ChartboostInterstitialCachedAd - onClose() called")
        adDisplay.closeListener.set(true)
    }

    override fun onImpression() {
        Logger.debug("ChartboostInterstitialCachedAd - onImpression() called")
        // Display success is emitted before the metadata lookup starts. The lookup's outcome
        // reaches only reportAdMetadataListener, wrapped as a Kotlin Result.
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        metadataProvider.getMetadataForInstance(
            Constants.AdType.INTERSTITIAL, location,
            object : MetadataStore.MetadataCallback {
                override fun onError(error: MissingMetadataException) {
                    Logger.debug("ChartboostInterstitialCachedAd - $error")
                    adDisplay.reportAdMetadataListener.set(Result.failure(error))
                }

                override fun onSuccess(adMetadata: MetadataReport) {
                    adDisplay.reportAdMetadataListener.set(Result.success(adMetadata))
                }
            }
        )
    }

    override fun onShowError(displayFailure: VerveFetchError) {
        Logger.debug("ChartboostInterstitialCachedAd - onShowError() called")
        // The cast assumes show errors always arrive wrapped in DisplayErrorResult.
        adDisplay.displayEventStream.sendEvent(DisplayResult((displayFailure as DisplayErrorResult).error))
    }

    override fun show(): AdDisplay {
        Logger.debug("ChartboostInterstitialCachedAd - show() called")
        val ad: Interstitial? = interstitialAd
        // isAvailable covers the cached state, while the local copy gives a non-null Interstitial
        // that can be smart-cast for the call.
        if (this.isAvailable() && ad != null) {
            ad.show()
        } else {
            Logger.error("ChartboostInterstitialCachedAd - Interstitial was not loaded")
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
        // The same AdDisplay is returned whether or not show ran, so callers learn of NOT_READY
        // through its display stream.
        return adDisplay
    }

}
