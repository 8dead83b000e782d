/*
 * Relays myTarget rewarded-ad callbacks for one MyTargetCachedRewardedAd. Load results complete
 * the fetch future, and display, click, reward and dismiss callbacks complete that ad's AdDisplay
 * streams and listeners.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.my.target.ads.Reward
import com.my.target.ads.RewardedAd

internal class MyTargetRewardedAdListener(val rewardedAd: MyTargetCachedRewardedAd, val fetchResult: SettableFuture<DisplayableFetchResult>) : RewardedAd.RewardedAdListener {
    override fun onLoad(ad: RewardedAd) {
        Logger.debug("MyTargetCachedRewardedAd - onLoad() triggered")
        // Success completes the future with the cached wrapper itself, not the myTarget RewardedAd
        // that was passed in.
        fetchResult.set(DisplayableFetchResult(this.rewardedAd))
    }

    override fun onNoAd(reason: String, ad: RewardedAd) {
        Logger.debug("MyTargetCachedRewardedAd - onError() triggered - $reason.")
        // On no fill the wrapped ad is destroyed, and the reason becomes a NO_FILL FetchFailure.
        this.rewardedAd.rewardedAd.destroy()
        val error = FetchFailure(RequestFailure.NO_FILL, reason)
        fetchResult.set(DisplayableFetchResult(error))
    }

    override fun onDisplay(ad: RewardedAd) {
        Logger.debug("MyTargetCachedRewardedAd - onImpression() triggered")
        this.rewardedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onClick(ad: RewardedAd) {
        Logger.debug("MyTargetCachedRewardedAd - onClick() triggered")
        this.rewardedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onDismiss(ad: RewardedAd) {
        Logger.debug("MyTargetCachedRewardedAd - onClose() triggered")
        // The reward is settled before close. It is set to false only if onReward has not already
        // set it to true, so a dismiss after a reward keeps true.
        if (!this.rewardedAd.adDisplay.rewardListener.isDone) {
            this.rewardedAd.adDisplay.rewardListener.set(false)
        }
        // Destroyed before closeListener completes, so the close signal follows cleanup.
        this.rewardedAd.rewardedAd.destroy()
        this.rewardedAd.adDisplay.closeListener.set(true)
    }

    override fun onReward(reward: Reward, ad: RewardedAd) {
        Logger.debug("MyTargetCachedRewardedAd - onCompletion() triggered with reward type " + reward.type)
        this.rewardedAd.adDisplay.rewardListener.set(true)
    }
}
