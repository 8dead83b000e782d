/*
 * Relays AdMob full-screen and reward callbacks to the wrapped AdMobCachedRewardedAd, one
 * forwarding call per event, with no state of its own. The content-shown event goes to
 * onImpression, while AdMob's separate impression event goes to onBillableImpression.
 */
package com.fyber.offerwall

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem

class AdMobRewardedCallback(private val rewardedVideoAd: AdMobCachedRewardedAd) :
    FullScreenContentCallback(),
    OnUserEarnedRewardListener {

    override fun onAdDismissedFullScreenContent() {
        rewardedVideoAd.onClose()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        rewardedVideoAd.onShowError(adError)
    }

    override fun onAdShowedFullScreenContent() {
        rewardedVideoAd.onImpression()
    }

    /**
     * The RewardItem's contents are not read; only the fact that a reward was earned reaches
     * onCompletion.
     */
    override fun onUserEarnedReward(rewardItem: RewardItem) {
        rewardedVideoAd.onCompletion()
    }

    override fun onAdClicked() {
        rewardedVideoAd.onClick()
    }

    override fun onAdImpression() {
        rewardedVideoAd.onBillableImpression()
    }
}
