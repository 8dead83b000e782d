/*
 * Two concurrent maps, both keyed by instance id, hold the ads that are waiting on ironSource
 * callbacks. An ad is registered for loading before its load and for showing before its show. Load
 * callbacks remove the entry and settle its fetch future. Show callbacks look the ad up and feed
 * its display, and only the close and show-failure callbacks remove it. A callback for an id with
 * no entry does nothing, and registering an id again replaces the earlier entry.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError
import java.util.concurrent.ConcurrentHashMap

/**
 * ironSource's one demand-only rewarded video listener: routes each callback by instance id to the
 * ad loading (its fetch future) or showing (its display, reward included) under that id.
 */
class IronSourceRewardedListener : ISDemandOnlyRewardedVideoListener {
    /**
     * Each entry pairs the ad with the future its fetch waits on, so a load callback can answer
     * both with one lookup.
     */
    private val loadingAds = ConcurrentHashMap<String, Pair<IronSourceCachedRewardedAd, SettableFuture<DisplayableFetchResult>>>()
    private val showingAds = ConcurrentHashMap<String, IronSourceCachedRewardedAd>()

    internal fun registerAdToLoad(instance: String, ad: IronSourceCachedRewardedAd, fetchResult: SettableFuture<DisplayableFetchResult>) {
        loadingAds[instance] = ad to fetchResult
    }

    /**
     * Must run before the show, or opened, click and reward callbacks for this id find nothing.
     */
    internal fun registerAdToShow(instance: String, ad: IronSourceCachedRewardedAd) {
        showingAds[instance] = ad
    }

    override fun onRewardedVideoAdLoadSuccess(instance: String) {
        Logger.debug("IronSourceCachedRewardedAd - onLoad() called")
        // The entry is removed before the future is set, so a repeated success for the same id
        // finds nothing and the future is set once.
        loadingAds.remove(instance)?.let { (ad, fetchResult) -> fetchResult.set(DisplayableFetchResult(ad)) }
    }

    override fun onRewardedVideoAdLoadFailed(instance: String, error: IronSourceError) {
        Logger.debug("IronSourceCachedRewardedAd - onFetchError() called: $error")
        // The error code goes through the banner listener's mapping to a request failure, and
        // ironSource's message goes with it.
        loadingAds.remove(instance)?.second?.set(
            DisplayableFetchResult(FetchFailure(IronSourceBannerListener.toRequestFailure(error.errorCode), error.errorMessage))
        )
    }

    override fun onRewardedVideoAdOpened(instance: String) {
        // An opened ad counts as a successful display, and the metadata lookup for this instance
        // then reports through MetadataReportCallback.
        val ad = showingAds[instance] ?: return
        ad.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        ad.metadataProvider.getMetadataForInstance(Constants.AdType.REWARDED, instance, MetadataReportCallback(ad))
    }

    override fun onRewardedVideoAdClicked(instance: String) {
        showingAds[instance]?.adDisplay?.clickEventStream?.sendEvent(true)
    }

    override fun onRewardedVideoAdRewarded(instance: String) {
        showingAds[instance]?.adDisplay?.rewardListener?.set(true)
    }

    /** A close with no reward before it settles the reward as not earned. */
    override fun onRewardedVideoAdClosed(instance: String) {
        val adDisplay = showingAds.remove(instance)?.adDisplay ?: return
        // onRewardedVideoAdRewarded may already have set true, so false is set only when no reward
        // came first.
        if (!adDisplay.rewardListener.isDone) {
            adDisplay.rewardListener.set(false)
        }
        adDisplay.closeListener.set(true)
    }

    override fun onRewardedVideoAdShowFailed(instance: String, error: IronSourceError) {
        // Removing the entry means a later close for this id is ignored.
        showingAds.remove(instance)?.adDisplay?.displayEventStream?.sendEvent(
            DisplayResult(DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, error.errorMessage, IronSourceBannerListener.toRequestFailure(error.errorCode)))
        )
    }
}
