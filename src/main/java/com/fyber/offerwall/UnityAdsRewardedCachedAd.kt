/*
 * Rewarded variant of the Unity Ads fullscreen cached ad. It turns the show completion state into
 * the reward outcome on the AdDisplay's reward listener.
 */
package com.fyber.offerwall

import com.fyber.fairbid.adtransparency.interceptors.unityads.UnityAdsInterceptor
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.unity3d.ads.UnityAds

class UnityAdsRewardedCachedAd(
    metadataProvider: UnityAdsInterceptor,
    adDisplay: AdDisplay,
    contextReference: ContextReference,
    placementId: String
) : UnityAdsFullscreenCachedAd(
    metadataProvider,
    adDisplay,
    contextReference,
    placementId
) {

    override val adType: Constants.AdType
        get() = Constants.AdType.REWARDED

    /**
     * COMPLETED sets the reward to true and SKIPPED sets it to false. The trailing Unit gives the
     * lambda the return type the callback expects.
     */
    override fun getShowCompletionCallback() = { state: UnityAds.UnityAdsShowCompletionState ->
        val rewarded = when (state) {
            UnityAds.UnityAdsShowCompletionState.SKIPPED -> false // user skipped
            UnityAds.UnityAdsShowCompletionState.COMPLETED -> true // user finished the ad
        }
        Logger.debug("UnityAdsRewardedCachedAd - onUserRewarded($rewarded) called")

        adDisplay.rewardListener.set(rewarded)
        Unit
    }

    /**
     * A close with no reward result yet settles the reward as false, so rewardListener is always
     * completed. The isDone check keeps an earlier result from the completion callback from being
     * overwritten.
     */
    override fun onClose() {
        if (!adDisplay.rewardListener.isDone) {
            adDisplay.rewardListener.set(false)
        }
        super.onClose()
    }

    override fun getLogTag() = "UnityAdsRewardedCachedAd"
}
