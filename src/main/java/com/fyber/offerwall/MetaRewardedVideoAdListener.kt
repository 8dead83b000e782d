/*
 * Bridges Meta rewarded-video callbacks to a cached ad. Load outcomes complete the fetch future,
 * while click, impression, completion and close events feed the ad's adDisplay streams and
 * listeners. onError destroys the SDK ad and maps the error to a fetch failure.
 */
package com.fyber.offerwall

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedVideoAdListener
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

class MetaRewardedVideoAdListener constructor(
    private val rewardedVideoAd: MetaCachedRewardedVideoAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>,
) : RewardedVideoAdListener {

    override fun onAdClicked(ad: Ad) {
        Logger.debug("MetaCachedRewardedVideoAd - onClick() triggered")
        rewardedVideoAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdLoaded(ad: Ad) {
        Logger.debug("MetaCachedRewardedVideoAd - onLoad() triggered")
        // A successful fetch carries the cached ad itself.
        fetchResult.set(DisplayableFetchResult(rewardedVideoAd))
    }

    override fun onError(ad: Ad, error: AdError) {
        Logger.debug("MetaCachedRewardedVideoAd - onError() triggered - ${error.errorCode} - ${error.errorMessage}.")
        // The SDK ad is destroyed before the failure is reported.
        rewardedVideoAd.rewardedVideoAd.destroy()
        FetchFailure(
            MetaNetworkAdapter.toRequestFailure(error),
            error.errorMessage
        ).also {
            fetchResult.set(DisplayableFetchResult(it))
        }
    }

    override fun onLoggingImpression(ad: Ad) {
        Logger.debug("MetaCachedRewardedVideoAd - onImpression() triggered")
        rewardedVideoAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onRewardedVideoClosed() {
        Logger.debug("MetaCachedRewardedVideoAd - onClose() triggered")
        // A close with no earlier completion resolves the reward as false; the isDone guard keeps
        // a true set by onRewardedVideoCompleted from being overwritten.
        if (!rewardedVideoAd.adDisplay.rewardListener.isDone) {
            rewardedVideoAd.adDisplay.rewardListener.set(false)
        }
        // The SDK ad is destroyed on close, before closeListener is completed.
        rewardedVideoAd.rewardedVideoAd.destroy()
        rewardedVideoAd.adDisplay.closeListener.set(true)
    }

    override fun onRewardedVideoCompleted() {
        Logger.debug("MetaCachedRewardedVideoAd - onCompletion() triggered")
        // Sets the reward with no isDone check, unlike the close path.
        rewardedVideoAd.adDisplay.rewardListener.set(true)
    }
}
