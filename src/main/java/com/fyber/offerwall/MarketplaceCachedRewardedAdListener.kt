/*
 * Forwards marketplace rewarded display events to the cached ad's AdDisplay. Show and click go to
 * their event streams, reward and close complete the reward and close listeners, and show errors
 * are dropped.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdShowError
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedDisplayEventsListener

class MarketplaceCachedRewardedAdListener(
    private val cachedRewardedAd: MarketplaceCachedRewardedAd
) : MarketplaceRewardedDisplayEventsListener {

    override fun onShow() {
        Logger.debug("MarketplaceCachedRewardedAd - onImpression() called")
        cachedRewardedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onReward() {
        Logger.debug("MarketplaceCachedRewardedAd - onReward() called")
        cachedRewardedAd.adDisplay.rewardListener?.set(true)
    }

    override fun onClose() {
        Logger.debug("MarketplaceCachedRewardedAd - onClose() called")
        cachedRewardedAd.adDisplay.apply {
            // If no reward arrived before close, the reward is settled as false first. This keeps
            // a reward set by onReward and means close always follows a settled reward.
            if (!rewardListener.isDone) {
                rewardListener.set(false)
            }
            closeListener?.set(true)
        }
    }

    override fun onClick() {
        Logger.debug("MarketplaceCachedRewardedAd - onClick() called")
        cachedRewardedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onShowError(adError: MarketplaceAdShowError) {
        // show errors are not passed on
    }
}
