/*
 * Relays HyBidRewardedAd events to VerveRewardedAdBase. A load success passes on the ad given to
 * setRewardedAd, and a failure is wrapped as a VerveFetchFailure. Opened, click, reward and closed
 * map one to one onto onImpression, onClick, onReward and onClose.
 */
package com.fyber.offerwall

import com.fyber.fairbid.internal.Logger
import net.pubnative.lite.sdk.rewarded.HyBidRewardedAd

/** HyBid's events for [rewardedAd]: load outcome (failures as [errorMapper] tells them), open, click, reward, close. */
class VerveRewardedListener(
    private val rewardedAd: VerveRewardedAdBase,
    private val errorMapper: VerveErrorMapper
) : HyBidRewardedAd.Listener {
    private var ad: HyBidRewardedAd? = null

    fun setRewardedAd(ad: HyBidRewardedAd) {
        this.ad = ad
    }

    override fun onRewardedLoaded() {
        Logger.debug("VerveRewardedAd - onLoad() triggered")
        // A load reported before setRewardedAd has been called is ignored, and rewardedAd is not
        // told.
        ad?.let(rewardedAd::onLoadSuccess)
    }

    override fun onRewardedLoadFailed(error: Throwable?) {
        Logger.debug("VerveRewardedAd - onFetchError() triggered - ${error?.message}")
        rewardedAd.onLoadFailure(VerveFetchFailure(errorMapper.toFetchFailure(error)))
    }

    /**
     * Opening the rewarded ad counts as its impression.
     */
    override fun onRewardedOpened() = rewardedAd.onImpression()

    override fun onRewardedClick() = rewardedAd.onClick()

    override fun onReward() = rewardedAd.onReward()

    override fun onRewardedClosed() = rewardedAd.onClose()
}
