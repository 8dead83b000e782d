/*
 * Wraps one AdMob interstitial for a single network instance and reports its life cycle through
 * the shared AdDisplay. load builds the request and hands it, with the fetch future and this
 * handler, to AdMobInterstitialLoadCallback. onLoad stores the ad, and show later displays it on
 * the current foreground activity through uiExecutor. Full-screen events are delivered through a
 * FullscreenCallbackForwarder wrapping this handler and become display, click, close,
 * billable-impression and metadata results. The interstitialAd field is the shared state: onLoad
 * sets it, fetch and show errors clear it, and isAvailable and show read it, so show only displays
 * after a successful load.
 */
package com.fyber.offerwall

import android.app.Activity
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.MetadataProvider
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.adtransparency.interceptors.admob.AdMobInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.ads.PMNAd
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import java.util.concurrent.ExecutorService

class AdMobCachedInterstitialAd(val networkInstanceId: String,
                              val contextReference: ContextReference,
                              val uiExecutor: ExecutorService,
                              val interstitialAdActivityInterceptor: ActivityMatchCallback,
                              val adapter: AdMobNetworkAdapter,
                              metadataProvider: AdMobInterceptor,
                              val adDisplay: AdDisplay) : CachedAdEventHandler<InterstitialAd>() {

    /**
     * Stored under the MetadataProvider interface, so this class only uses its
     * getMetadataForInstance lookup.
     */
    val metadataProvider: MetadataProvider = metadataProvider

    /**
     * Null before a load, after a fetch error and after a show error; isAvailable reports exactly
     * whether it is set.
     */
    var interstitialAd: InterstitialAd? = null

    override fun onLoad(ad: InterstitialAd) {
        Logger.debug("AdMobCachedInterstitialAd - onLoad() triggered")
        interstitialAd = ad
    }


    override fun onClose() {
        Logger.debug("AdMobCachedInterstitialAd - onClose() triggered")
        // Closing resolves the close listener with true; nothing else is reset here.
        adDisplay.closeListener.set(true)
    }

    override fun onClick() {
        Logger.debug("AdMobCachedInterstitialAd - onClick() triggered")
        adDisplay.clickEventStream.sendEvent(true)
    }

    /** The SDK's impression event is the billable impression; "showed" ([onShow]) is the display impression. */
    override fun onImpression() = onBillableImpression()

    override fun onShow() {
        Logger.debug("AdMobCachedInterstitialAd - onImpression() triggered")

        // The display success is sent first; the lookup then settles reportAdMetadataListener with
        // either the report or the MissingMetadataException, so that listener is resolved on both
        // paths.
        adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        metadataProvider.getMetadataForInstance(Constants.AdType.INTERSTITIAL,
            networkInstanceId, object : MetadataStore.MetadataCallback {
                override fun onSuccess(adMetadata: MetadataReport) {
                    adDisplay.reportAdMetadataListener.set(Result.success(adMetadata))
                }

                override fun onError(error: MissingMetadataException) {
                    Logger.debug("AdMobCachedInterstitialAd - $error")
                    adDisplay.reportAdMetadataListener.set(Result.failure(error))
                }
            })
    }

    override fun isAvailable(): Boolean {
        return interstitialAd != null
    }

    /**
     * The SDK's impression event ([onImpression]) marks the impression as billable.
     */
    override fun onBillableImpression() {
        adDisplay.billableImpressionListener.set(true)
    }

    override fun show(): AdDisplay {
        Logger.debug("AdMobCachedInterstitialAd - show() called")
        // With an ad but no foreground activity, the display stream gets an INTERNAL_ERROR; with
        // an activity, the show is posted to uiExecutor and its outcome arrives later through the
        // callbacks.
        if (isAvailable()) {
            contextReference.foregroundActivity?.let {
                uiExecutor.execute {
                    showOnActivity(it)
                }
            } ?: adDisplay.displayEventStream.sendEvent(
                DisplayResult(
                    DisplayResult.Error(
                        DisplayResult.ErrorType.INTERNAL_ERROR,
                        "There's no activity to start showing the ad",
                        RequestFailure.INTERNAL
                    )
                )
            )
            // the AdDisplay will get resolved in the callbacks
        } else {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }
        // The same AdDisplay is returned in every case, so callers read results from its streams
        // and listeners rather than from the return value.
        return adDisplay
    }

    override fun onShowError(error: AdError) {
        Logger.debug("AdMobCachedInterstitialAd - onShowError() triggered - ${error.code} " +
                "- ${error.message}.")
        // Clearing the ad makes isAvailable false, so a later show reports NOT_READY; the
        // interceptor that showOnActivity may have registered is removed as well.
        interstitialAd = null
        contextReference.removeLifecycleCallbacks(interstitialAdActivityInterceptor)
        adDisplay.displayEventStream.sendEvent(DisplayResult(AdUtils.toDisplayError(error)))
    }

    private fun showOnActivity(activity: Activity) {
        // The ad is checked again because this runs later on uiExecutor; if it is null by then,
        // only an error is logged and no display result is sent.
        interstitialAd?.let {
            if (adapter.isAdTransparencyEnabledFor(Constants.AdType.INTERSTITIAL)) {
                // Register the activity interceptor right before calling show().
                contextReference.addInterceptor(interstitialAdActivityInterceptor)
            }
            // The forwarder is attached before show(activity) so the full-screen events of this
            // showing are delivered through it to this handler.
            it.fullScreenContentCallback = FullscreenCallbackForwarder(this)
            it.show(activity)
        } ?: Logger.error("AdMobCachedInterstitialAd - Interstitial ad was not loaded")
    }

    override fun onFetchError(error: AdError) {
        Logger.debug("AdMobCachedInterstitialAd - onFetchError() triggered - ${error.code} - ${error.message}.")
        // A failed fetch leaves no ad, so a later show reports NOT_READY.
        interstitialAd = null
    }

    fun load(adRequestBuilder: AdRequest.Builder, fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("AdMobCachedInterstitialAd - load() called")
        // applicationContext is force-unwrapped, so load throws if the context reference holds no
        // application context.
        InterstitialAd.load(
            contextReference.applicationContext!!, networkInstanceId, adRequestBuilder.build(),
            AdMobInterstitialLoadCallback(this, fetchResult)
        )
    }

    fun loadPmn(adRequestBuilder: AdRequest.Builder, pmnAd: PMNAd, fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("AdMobCachedInterstitialAd - loadPmn() called. PMN = $pmnAd")
        // The PMN markup is set as the ad string on the caller's builder before the normal load,
        // so the built request carries that markup.
        adRequestBuilder.setAdString(pmnAd.markup)
        load(adRequestBuilder, fetchResult)
    }
}
