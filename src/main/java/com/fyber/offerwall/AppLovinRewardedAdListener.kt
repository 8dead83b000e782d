/*
 * Acts as every AppLovin callback for one cached rewarded ad and turns them into fetch and display
 * results. Load callbacks resolve the ad's fetch future with either the ad or a mapped failure.
 * During display, clicks and display events go to the AdDisplay streams, and a successful display
 * also requests metadata for the instance. Two flags, gathered from the reward and playback
 * callbacks, decide the reward when the ad hides, and the close signal follows.
 */
package com.fyber.offerwall

import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

class AppLovinRewardedAdListener internal constructor(private val cachedRewardedAd: AppLovinCachedRewardedAd) :
    AppLovinAdClickListener, AppLovinAdDisplayListener, AppLovinAdVideoPlaybackListener,
    AppLovinAdRewardListener, AppLovinAdLoadListener {

    /**
     * Holds the fullyWatched value from the most recent playback-end callback.
     */
    private var videoCompleted = false
    private var rewardVerified = false

    override fun adClicked(appLovinAd: AppLovinAd) {
        cachedRewardedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun adDisplayed(appLovinAd: AppLovinAd) {
        cachedRewardedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        cachedRewardedAd.metadataProvider.getMetadataForInstance(
            Constants.AdType.REWARDED,
            cachedRewardedAd.instanceId,
            RewardedAdMetadataCallback(cachedRewardedAd)
        )
    }

    override fun adHidden(appLovinAd: AppLovinAd) {
        // Both flags must hold. For example, a verified reward with the video stopped at 60% gives
        // false.
        cachedRewardedAd.adDisplay.rewardListener.set(rewardVerified && videoCompleted)

        if (!cachedRewardedAd.adDisplay.rewardListener.isDone) {
            cachedRewardedAd.adDisplay.rewardListener.set(false)
        }

        cachedRewardedAd.adDisplay.closeListener.set(true)
    }

    override fun adReceived(appLovinAd: AppLovinAd) {
        cachedRewardedAd.fetchFuture.set(DisplayableFetchResult(cachedRewardedAd))
    }

    override fun failedToReceiveAd(errorCode: Int) {
        cachedRewardedAd.fetchFuture.set(
            DisplayableFetchResult(
                FetchFailure(
                    AppLovinAdapter.RequestFailureMapper.toRequestFailure(errorCode),
                    "No ads available from Applovin"
                )
            )
        )
    }

    override fun userOverQuota(appLovinAd: AppLovinAd, responseExtras: Map<String, String>) {
        // not used
    }

    override fun userRewardRejected(appLovinAd: AppLovinAd, map: Map<String, String>) {
        // A rejection sets the reward to false right away, without waiting for the ad to hide.
        cachedRewardedAd.adDisplay.rewardListener.set(false)
    }

    override fun userRewardVerified(appLovinAd: AppLovinAd, map: Map<String, String>) {
        rewardVerified = true
    }

    override fun validationRequestFailed(appLovinAd: AppLovinAd, errorCode: Int) {
        // not used
    }

    override fun videoPlaybackBegan(appLovinAd: AppLovinAd) {
        // not used
    }

    override fun videoPlaybackEnded(appLovinAd: AppLovinAd, percentPlayed: Double, fullyWatched: Boolean) {
        videoCompleted = fullyWatched
    }
}
