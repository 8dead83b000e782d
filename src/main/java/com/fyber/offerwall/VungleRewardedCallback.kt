/*
 * Turns Vungle playback callbacks for a rewarded ad into results on that ad's AdDisplay. When the
 * ad is viewed, it reports display success and starts the rewarded metadata lookup. A reward sets
 * the reward listener to true, and ending the ad resolves the reward and then the close. An error
 * sends an INTERNAL_ERROR display result whose failure is mapped by VungleHelper, and clicks go to
 * the ad's onClick.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.error.VungleException

class VungleRewardedCallback(private val rewardedVideoAd: VungleCachedRewardedVideoAd):
    PlayAdCallback {

    override fun onAdEnd(id: String, completed: Boolean,
        isCTAClicked: Boolean) {
    }

    override fun onAdEnd(id: String) {
        Logger.debug("VungleCachedRewardedVideoAd - onClose() triggered")
        // The reward is set to false only if onAdRewarded has not already set it, and before the
        // close, so ending without a reward still resolves the reward listener.
        if (!rewardedVideoAd.adDisplay.rewardListener.isDone) {
            rewardedVideoAd.adDisplay.rewardListener.set(false)
        }
        rewardedVideoAd.adDisplay.closeListener.set(true)
    }

    override fun onAdRewarded(id: String) {
        Logger.debug("VungleCachedRewardedVideoAd - onCompletion() triggered")
        rewardedVideoAd.adDisplay.rewardListener.set(true)
    }

    override fun onAdStart(id: String) {
        Logger.debug("VungleCachedRewardedVideoAd - onLoad() triggered")
    }

    override fun onAdViewed(id: String) {
        Logger.debug("VungleCachedRewardedVideoAd - onImpression() triggered")
        rewardedVideoAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        rewardedVideoAd.metadataProvider.getMetadataForInstance(
            Constants.AdType.REWARDED, rewardedVideoAd.instanceId,
            RewardedMetadataCallback(rewardedVideoAd)
        )
    }

    override fun onAdLeftApplication(id: String) {
    }

    override fun creativeId(creativeId: String?) {
    }

    override fun onAdClick(id: String) {
        rewardedVideoAd.onClick()
    }

    override fun onError(id: String, exception: VungleException) {
        Logger.debug("VungleCachedRewardedVideoAd - onShowError() triggered - " +
                "id: $id - message: ${exception.localizedMessage}.")
        // The exception's localized message becomes the error text, and its failure type comes
        // from VungleHelper.toRequestFailure.
        rewardedVideoAd.adDisplay.displayEventStream.sendEvent(
            DisplayResult(DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                exception.localizedMessage,
                VungleHelper.toRequestFailure(exception))))
    }
}
