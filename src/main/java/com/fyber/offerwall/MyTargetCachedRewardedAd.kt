/*
 * Holds a myTarget rewarded ad for one slot, created lazily on first access, and always reports
 * itself available. show() creates the ad if needed and shows it.
 */
package com.fyber.offerwall

import android.content.Context
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.Logger
import com.my.target.ads.RewardedAd

class MyTargetCachedRewardedAd(
    slotId: Int,
    private val context: Context,
    val adDisplay: AdDisplay
) : MyTargetCachedAd() {

    /**
     * Kotlin's default lazy is synchronized, so at most one RewardedAd is built even with
     * concurrent first access.
     */
    private val rewardedAdLazy = lazy {
        RewardedAd(slotId, context)
    }

    val rewardedAd: RewardedAd by rewardedAdLazy

    override fun isAvailable() = true

    override fun show(): AdDisplay {
        Logger.debug("MyTargetCachedRewardedAd - show() called")
        rewardedAd.show()
        return adDisplay
    }
}
