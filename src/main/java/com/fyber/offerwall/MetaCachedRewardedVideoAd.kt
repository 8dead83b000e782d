/*
 * Shows a Meta rewarded video ad through an AdDisplay and uses the SDK's loaded flag as
 * availability.
 */
package com.fyber.offerwall

import com.facebook.ads.RewardedVideoAd
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger

class MetaCachedRewardedVideoAd(
    val rewardedVideoAd: RewardedVideoAd,
    val adDisplay: AdDisplay
) : BaseCachedAd() {

    override fun isAvailable() = rewardedVideoAd.isAdLoaded

    override fun show(): AdDisplay {
        Logger.debug("MetaCachedRewardedVideoAd - show() called")

        with(adDisplay) {
            // The flag is checked again at show time. If the ad is not loaded, NOT_READY is sent
            // and the SDK show is skipped. The same AdDisplay is returned either way.
            if (!rewardedVideoAd.isAdLoaded) {
                displayEventStream.sendEvent(DisplayResult.NOT_READY)
            } else {
                rewardedVideoAd.show()
            }
            return this
        }
    }
}
