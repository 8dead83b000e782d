/*
 * Turns InMobi interstitial callbacks for a rewarded ad into the mediation layer's signals. Load
 * callbacks complete the fetch future given at construction, either with the ad itself or with a
 * mapped failure. Display, impression, click, reward, dismiss and display-failure events feed the
 * ad's AdDisplay. Dismissal makes sure the reward outcome is settled before the close is reported.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener

internal class InMobiCachedRewardedListener(
    private val rewardedAd: InMobiCachedRewardedAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) :
    InterstitialAdEventListener() {

    override fun onAdLoadSucceeded(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        Logger.debug("${rewardedAd.logTag} - onLoad() triggered")
        // The fetch result wraps the cached ad itself so the caller can show it later.
        fetchResult.set(DisplayableFetchResult(rewardedAd))
    }

    override fun onAdLoadFailed(inMobiInterstitial: InMobiInterstitial, inMobiAdRequestStatus: InMobiAdRequestStatus) {
        Logger.debug("${rewardedAd.logTag} - onFetchError() triggered - ${inMobiAdRequestStatus.statusCode} - ${inMobiAdRequestStatus.message}.")
        fetchResult.set(
            DisplayableFetchResult(
                InMobiConstants.toFetchFailure(inMobiAdRequestStatus)
            )
        )
    }

    override fun onAdClicked(inMobiInterstitial: InMobiInterstitial, map: Map<Any, Any>) {
        Logger.debug("${rewardedAd.logTag} - onClick() triggered")
        rewardedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdImpression(inMobiInterstitial: InMobiInterstitial) {
        Logger.debug("${rewardedAd.logTag} - onBillableImpression() triggered")
        // The impression callback marks the billable impression, which is separate from the
        // display event sent by onAdDisplayed.
        rewardedAd.adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        Logger.debug("${rewardedAd.logTag} - onImpression() triggered")
        rewardedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onRewardsUnlocked(inMobiInterstitial: InMobiInterstitial, map: Map<Any, Any>) {
        Logger.debug("${rewardedAd.logTag} - onCompletion() triggered")
        rewardedAd.adDisplay.rewardListener.set(true)
    }

    override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
        Logger.debug("${rewardedAd.logTag} - onClose() triggered")
        rewardedAd.adDisplay.apply {
            // The reward is set to false only when onRewardsUnlocked has not already set it, so an
            // earlier true is kept. It is settled before close so that anything waiting on close
            // sees a final reward value.
            if (!rewardListener.isDone) {
                rewardListener.set(false)
            }
            closeListener.set(true)
        }
    }

    override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
        Logger.debug("${rewardedAd.logTag} - onShowError() triggered.")
        // This callback carries no error details, so a fixed internal error is reported.
        rewardedAd.adDisplay.displayEventStream.sendEvent(
            DisplayResult(
                DisplayResult.Error(
                    DisplayResult.ErrorType.INTERNAL_ERROR,
                    "Ad Failed to Show",
                    RequestFailure.INTERNAL
                )
            )
        )
    }
}
