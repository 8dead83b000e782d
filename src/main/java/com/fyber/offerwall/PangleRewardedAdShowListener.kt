/*
 * Forwards Pangle rewarded-ad interaction callbacks to the wrapper given at construction. Shown,
 * clicked and dismissed map to the wrapper's impression, click and close. An earned reward is
 * logged with its amount and name before the wrapper's onReward is called. A failed reward
 * callback takes no action.
 */
package com.fyber.offerwall

import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.fyber.fairbid.internal.Logger

internal class PangleRewardedAdShowListener(private val pangleRewardedAdapter: PangleRewardedAdWrapper) :
    PAGRewardedAdInteractionListener {

    override fun onAdShowed() {
        pangleRewardedAdapter.onImpression()
    }

    override fun onAdClicked() {
        pangleRewardedAdapter.onClick()
    }

    override fun onAdDismissed() {
        pangleRewardedAdapter.onClose()
    }

    override fun onUserEarnedReward(rewardItem: PAGRewardItem) {
        Logger.debug("PangleRewardedAdShowListener - onUserEarnedReward triggered with rewardItem containing rewardAmount = ${rewardItem.rewardAmount} for ${rewardItem.rewardName}")
        pangleRewardedAdapter.onReward()
    }

    override fun onUserEarnedRewardFail(errorCode: Int, errorMessage: String?) {
        // Pangle callback, currently no action there
    }
}
