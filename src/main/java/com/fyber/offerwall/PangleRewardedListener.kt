/*
 * Handles the Pangle rewarded load outcome for one wrapper. The loaded ad is stored on the wrapper
 * before the fetch future completes with it, so whoever the future wakes finds the ad already set.
 */
package com.fyber.offerwall

import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class PangleRewardedListener(private val pangleRewardedAdapter: PangleRewardedAdWrapper) :
    PAGRewardedAdLoadListener {
    override fun onAdLoaded(rewardedAd: PAGRewardedAd) {
        pangleRewardedAdapter.ad = rewardedAd
        pangleRewardedAdapter.fetchResultFuture.set(DisplayableFetchResult(pangleRewardedAdapter))
    }

    override fun onError(code: Int, message: String) {
        // The raw Pangle code is mapped by PangleAdErrorMapper before the adapter reports the
        // failure.
        pangleRewardedAdapter.onLoadError(PangleAdErrorMapper.getFetchFailure(code))
    }
}
