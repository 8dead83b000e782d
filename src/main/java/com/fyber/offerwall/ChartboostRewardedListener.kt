/*
 * Turns Chartboost rewarded-ad callbacks into calls on a ChartboostRewardedCachedAd. A load result
 * completes the cached ad's fetch future, either with the cached ad itself or with a mapped fetch
 * failure. Click, dismiss, impression and reward callbacks go to the cached ad's lifecycle
 * methods. Show errors are sent to the cached ad's display event stream.
 */
package com.fyber.offerwall

import com.chartboost.sdk.ads.Rewarded
import com.chartboost.sdk.callbacks.RewardedCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.DismissEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.RewardEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class ChartboostRewardedListener(
        val cachedAd: ChartboostRewardedCachedAd
) : RewardedCallback {
    override fun onAdDismiss(dismissEvent: DismissEvent) = cachedAd.onClose()

    override fun onAdClicked(clickEvent: ClickEvent, clickError: ClickError?) {
        cachedAd.onClick()
    }

    /**
     * The cacheError alone picks the branch. A failed load completes the fetch future with a
     * mapped failure, and a successful one completes it with the cached ad.
     */
    override fun onAdLoaded(cacheEvent: CacheEvent, cacheError: CacheError?) {
        if (cacheError != null) {
            val loadError = ChartboostErrorMapper.fromCacheError(cacheError)
            Logger.debug("ChartboostRewardedCachedAd - onLoadError() called")
            cachedAd.fetchFuture.set(DisplayableFetchResult(loadError.fetchFailure))
        } else {
            // The cast throws ClassCastException if the event's ad is not a Rewarded.
            val rewardedAd = cacheEvent.ad as Rewarded

            Logger.debug("ChartboostRewardedCachedAd - onLoad() called")
            // The Rewarded is stored before the future completes, so code woken by the future can
            // already use it.
            cachedAd.rewardedAd = rewardedAd
            cachedAd.fetchFuture.set(DisplayableFetchResult(cachedAd))
        }
    }

    override fun onAdShown(showEvent: ShowEvent, showError: ShowError?) {
        if (showError == null) {
            cachedAd.onImpression()
        } else {
            // A show failure goes to the display event stream, not the fetch future, because
            // fetching has already finished by this point.
            val displayFailure = DisplayErrorResult(ChartboostErrorMapper.fromShowError(showError))
            Logger.debug("ChartboostRewardedCachedAd - onShowError() called")
            cachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult(displayFailure.error))
        }
    }

    override fun onRewardEarned(rewardEvent: RewardEvent) {
        // Only a positive reward triggers onReward, so a reward of 0 sends nothing.
        if (rewardEvent.reward > 0) {
            cachedAd.onReward()
        }
    }

    override fun onAdRequestedToShow(showEvent: ShowEvent) {}
    override fun onImpressionRecorded(impressionEvent: ImpressionEvent) {}
}
