/*
 * Wraps a Pangle rewarded ad as a cached ad. The load callback stores the ad and resolves the
 * inherited fetch future with this wrapper. show() attaches a show listener and runs the
 * presentation on the UI executor in the foreground activity. When there is no ad or no activity,
 * it sends NOT_READY on the display event stream instead, and onReward() sets the display's reward
 * listener.
 */
package com.fyber.offerwall

import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.fyber.fairbid.adtransparency.interceptors.pangle.PangleInterceptor
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService

internal class PangleRewardedAdWrapper(
    instanceId: String,
    contextReference: ContextReference,
    uiExecutorService: ExecutorService,
    metadataProvider: PangleInterceptor,
    private val rewardedFactory: PangleRewardedFactory
) : PangleCachedAd<PAGRewardedAd>(
    instanceId, contextReference, uiExecutorService, metadataProvider,
    Constants.AdType.REWARDED
), AdEventListener<PangleAd, FetchFailure, AdErrorBase> {

    private val tag = "PangleRewardedAdapter"

    override fun getLogTag() = tag

    override fun onAdLoaded(ad: PangleAd) {
        // This is a safe cast, so an ad that is not a PAGRewardedAd leaves ad null while the fetch
        // still resolves as a success. In that case isAvailable() returns false and show() reports
        // NOT_READY.
        this.ad = ad as? PAGRewardedAd
        fetchResultFuture.set(DisplayableFetchResult(this))
    }

    override fun isAvailable() = ad != null

    override fun onReward() {
        adDisplay.rewardListener.set(true)
    }

    override fun show(): AdDisplay {
        Logger.debug("$tag - show() called")

        if (isAvailable()) {
            val activity = contextReference.foregroundActivity
            if (activity == null) {
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
            } else {
                ad?.also { rewardedAd ->
                    rewardedAd.setAdInteractionListener(PangleRewardedAdShowListener(this))
                    // The interaction listener is attached before the show is posted. show()
                    // returns adDisplay right away, before the ad is actually presented.
                    uiExecutorService.execute {
                        rewardedAd.show(activity)
                    }
                } ?: adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
            }
        } else {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }

        return adDisplay
    }

}
