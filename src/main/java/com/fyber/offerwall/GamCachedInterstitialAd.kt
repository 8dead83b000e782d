/*
 * Caches one Google Ad Manager interstitial and turns its SDK callbacks into events on the
 * mediation layer's AdDisplay. load asks the SDK for an ad through a load listener that reports
 * back via onLoad or onFetchError, which set or clear cachedAd; isAvailable just tests that field.
 * show returns the shared adDisplay at once and fills it in later: NOT_READY, a no-activity error,
 * or a call to presentAd run on uiExecutor against the foreground activity. The full-screen
 * callback then drives onShow, onImpression, onClick, onShowError and onClose, which become events
 * and listener values on adDisplay.
 */
package com.fyber.offerwall

import android.app.Activity
import android.app.Application

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.MetadataProvider
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd

import java.util.concurrent.ExecutorService

internal class GamCachedInterstitialAd(
    private val networkInstanceId: String,
    private val contextReference: ContextReference,
    private val uiExecutor: ExecutorService,
    private val interceptor: ActivityMatchCallback,
    private val adapter: GamAdapter,
    metadataProvider: GamInterceptor,
    private val adDisplay: AdDisplay,
) : CachedAdEventHandler<AdManagerInterstitialAd>() {
    /**
     * Held as the MetadataProvider interface; onShow uses it to look up this ad's transparency
     * metadata by instance id.
     */
    private val metadataProvider: MetadataProvider = metadataProvider
    private var cachedAd: AdManagerInterstitialAd? = null

    override fun onLoad(ad: AdManagerInterstitialAd) {
        Logger.debug("GAMCachedInterstitialAd - onLoad() triggered")
        cachedAd = ad
    }

    override fun onFetchError(error: AdError) {
        Logger.debug("GAMCachedInterstitialAd - onFetchError() triggered - ${error.code} - ${error.message}.")
        cachedAd = null
    }

    override fun isAvailable(): Boolean = cachedAd != null

    /**
     * Throws if applicationContext is null; fetchResult goes only to the load listener, and this
     * method returns before the SDK answers.
     */
    fun load(adRequestBuilder: AdManagerAdRequest.Builder, fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("GAMCachedInterstitialAd - load() called")
        AdManagerInterstitialAd.load(
            contextReference.applicationContext!!, networkInstanceId, adRequestBuilder.build(),
            AdManagerInterstitialLoadListener(this, fetchResult)
        )
    }

    /**
     * The same adDisplay instance is returned whatever the outcome, so callers read the result
     * from its displayEventStream rather than from the return value.
     */
    override fun show(): AdDisplay {
        Logger.debug("GAMCachedInterstitialAd - show() called")
        return adDisplay.apply {
            if (isAvailable()) {
                contextReference.foregroundActivity?.run {
                    // Showing is posted to uiExecutor, so show returns before presentAd runs, and
                    // presentAd reads cachedAd again at that point.
                    uiExecutor.execute { presentAd(this) }
                } ?: run {
                    displayEventStream.sendEvent(
                        DisplayResult(
                            DisplayResult.Error(
                                DisplayResult.ErrorType.INTERNAL_ERROR,
                                "There's no activity to start showing the ad",
                                RequestFailure.INTERNAL
                            )
                        )
                    )
                }
            } else {
                displayEventStream.sendEvent(
                    DisplayResult.NOT_READY
                )
            }
        }
    }

    private fun presentAd(activity: Activity) {
        cachedAd?.apply {
            // the interceptor is only registered when ad transparency is enabled
            if (adapter.isAdTransparencyEnabledFor(Constants.AdType.INTERSTITIAL)) {
                contextReference.addInterceptor(interceptor)
            }
            // The callback is attached before show(activity) so the full-screen events from this
            // display reach this handler.
            fullScreenContentCallback = AdManagerFullScreenCallback(this@GamCachedInterstitialAd)
            show(activity)
        } ?: run {
            Logger.error("GAMCachedInterstitialAd - Interstitial ad was not loaded")
        }
    }

    override fun onBillableImpression() {
        adDisplay.billableImpressionListener.set(true)
    }

    override fun onClick() {
        Logger.debug("GAMCachedInterstitialAd - onClick() triggered")
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onShowError(error: AdError) {
        Logger.debug("GAMCachedInterstitialAd - onShowError() triggered - ${error.code} - ${error.message}.")
        // Clearing cachedAd makes isAvailable false, so a later show reports NOT_READY until a new
        // load succeeds.
        cachedAd = null
        contextReference.removeLifecycleCallbacks(interceptor as Application.ActivityLifecycleCallbacks)
        adDisplay.displayEventStream.sendEvent(DisplayResult(AdUtils.toDisplayError(error)))
    }

    /** The SDK's impression event is the billable impression; "showed" ([onShow]) is the display impression. */
    override fun onImpression() = onBillableImpression()

    override fun onShow() {
        Logger.debug("GAMCachedInterstitialAd - onImpression() triggered")
        // SUCCESS is sent before the metadata lookup starts, so the display result does not wait
        // for metadata.
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)

        // The lookup outcome lands on reportAdMetadataListener as a Result: a failure carrying the
        // MissingMetadataException, or a success with the report.
        metadataProvider.getMetadataForInstance(Constants.AdType.INTERSTITIAL, networkInstanceId, object: MetadataStore.MetadataCallback {
            override fun onError(error: MissingMetadataException) {
                Logger.debug("GAMCachedInterstitialAd - $error")
                adDisplay.reportAdMetadataListener.set(Result.failure(error))
            }

            override fun onSuccess(adMetadata: MetadataReport) {
                adDisplay.reportAdMetadataListener.set(Result.success(adMetadata))
            }
        })
    }

    override fun onClose() {
        Logger.debug("GAMCachedInterstitialAd - onClose() triggered")
        adDisplay.closeListener.set(true)
    }
}
