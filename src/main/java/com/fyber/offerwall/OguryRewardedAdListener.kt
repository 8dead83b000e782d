/*
 * Handles Ogury opt-in video callbacks for a cached rewarded placement; fetch and display handling
 * come from OguryAdCallback, and this class adds marking the reward as earned.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ogury.ed.OguryOptinVideoAdListener
import com.ogury.ed.OguryReward

internal class OguryRewardedAdListener(
    fetchResult: SettableFuture<DisplayableFetchResult>,
    cachedRewardedAd: OguryOptinVideoPlacement
) :
    OguryAdCallback<OguryOptinVideoPlacement>(fetchResult, cachedRewardedAd), OguryOptinVideoAdListener {
    override fun onAdRewarded(reward: OguryReward?) {
        // A null reward is ignored and leaves the reward listener unset.
        reward?.let {
            Logger.debug("OguryAdapter - onAdRewarded - Currency ${it.name} with value ${it.value}")
            oguryCachedAd.adDisplay.rewardListener.set(true)
        }
    }
}
