/*
 * Bridges ironSource's single demand-only interstitial listener to per-instance ad objects.
 * Registering a load stores the ad with its fetch future, and registering a show stores the ad for
 * display events; each callback then looks up its instance id in the matching map. Ready and
 * load-failure remove the loading entry, so this listener completes each future at most once.
 * Close and show-failure remove the showing entry, while open and click leave it in place.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.logger.IronSourceError
import java.util.concurrent.ConcurrentHashMap

/**
 * ironSource's one demand-only interstitial listener: routes each callback by instance id to the
 * ad loading (its fetch future) or showing (its display) under that id.
 */
class IronSourceInterstitialListener : ISDemandOnlyInterstitialListener {
    /**
     * Keyed by instance id. Registering the same id again replaces the earlier pair, so only one
     * load per instance is tracked at a time.
     */
    private val loadingAds = ConcurrentHashMap<String, Pair<IronSourceCachedInterstitialAd, SettableFuture<DisplayableFetchResult>>>()
    private val showingAds = ConcurrentHashMap<String, IronSourceCachedInterstitialAd>()

    internal fun registerLoadListener(instance: String, ad: IronSourceCachedInterstitialAd, fetchResult: SettableFuture<DisplayableFetchResult>) {
        loadingAds[instance] = ad to fetchResult
    }

    internal fun registerDisplayListeners(instance: String, ad: IronSourceCachedInterstitialAd) {
        showingAds[instance] = ad
    }

    override fun onInterstitialAdReady(instance: String) {
        Logger.debug("IronSourceCachedInterstitialAd - onLoad() called")
        // Because the entry is removed, a repeated ready or failure callback for the same id finds
        // nothing and does nothing.
        loadingAds.remove(instance)?.let { (ad, fetchResult) -> fetchResult.set(DisplayableFetchResult(ad)) }
    }

    override fun onInterstitialAdLoadFailed(instance: String, error: IronSourceError) {
        Logger.debug("IronSourceCachedInterstitialAd - onFetchError() called: $error")
        // The error code is mapped to a request failure through the banner listener's mapping, and
        // ironSource's message travels with it.
        loadingAds.remove(instance)?.second?.set(
            DisplayableFetchResult(FetchFailure(IronSourceBannerListener.toRequestFailure(error.errorCode), error.errorMessage))
        )
    }

    override fun onInterstitialAdOpened(instance: String) {
        // Ids with no registered show are ignored. Otherwise display success is sent first, then
        // metadata for the instance is requested.
        val ad = showingAds[instance] ?: return
        ad.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        ad.metadataProvider.getMetadataForInstance(Constants.AdType.INTERSTITIAL, instance, IronSourceMetadataListener(ad))
    }

    override fun onInterstitialAdClicked(instance: String) {
        showingAds[instance]?.adDisplay?.clickEventStream?.sendEvent(true)
    }

    /**
     * Closing ends the show: the entry is removed and the close listener is set to true.
     */
    override fun onInterstitialAdClosed(instance: String) {
        showingAds.remove(instance)?.adDisplay?.closeListener?.set(true)
    }

    /**
     * The entry is removed here too, so later callbacks for this id are ignored until a show
     * registers it again.
     */
    override fun onInterstitialAdShowFailed(instance: String, error: IronSourceError) {
        showingAds.remove(instance)?.adDisplay?.displayEventStream?.sendEvent(
            DisplayResult(DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, error.errorMessage, IronSourceBannerListener.toRequestFailure(error.errorCode)))
        )
    }
}
