/*
 * Forwards the full-screen and reward events that the ads SDK reports for a GAM rewarded ad to the
 * matching GamCachedRewardedAd handlers.
 */
package com.fyber.offerwall

import com.fyber.fairbid.internal.Logger
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem

internal class GamRewardedAdCallback(
    val cachedAd: GamCachedRewardedAd
) : FullScreenContentCallback(),
    OnUserEarnedRewardListener {

    override fun onAdClicked() = cachedAd.onClick()

    override fun onAdDismissedFullScreenContent() = cachedAd.onClose()

    override fun onAdFailedToShowFullScreenContent(error: AdError) =
        cachedAd.onShowError(error)

    /**
     * The SDK's impression event goes to onBillableImpression, while showing the full-screen
     * content goes to onImpression.
     */
    override fun onAdImpression() = cachedAd.onBillableImpression()

    override fun onAdShowedFullScreenContent() = cachedAd.onImpression()

    /**
     * Earning the reward sets the cached ad's reward listener to true directly rather than through
     * a handler method.
     */
    override fun onUserEarnedReward(rewardItem: RewardItem) =
        Logger.debug("GAMCachedRewardedAd - onCompletion() triggered")
            .also {
                cachedAd.adDisplay.rewardListener.set(true)
            }
}
