/*
 * Bridges Mintegral rewarded-video callbacks into the cached ad's futures and event streams. Load
 * callbacks complete the fetchResult future with either the ad or a mapped failure. Display
 * callbacks drive rewardedAd.adDisplay: an impression sends a success event and then requests
 * metadata, a click sends a click event, a show failure sends an internal error, and a close
 * settles the reward future before completing the close future.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo
import com.mbridge.msdk.out.RewardVideoListener

internal class MintegralRewardedAdListener(
    private val rewardedAd: MintegralCachedRewardedAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : RewardVideoListener {

    override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {
        // A fully viewed ad grants the reward here, inside the close callback.
        if (info?.isCompleteView == true) {
            Logger.debug("MintegralCachedRewardedAd - onCompletion() triggered")
            rewardedAd.adDisplay.rewardListener.set(true)
        }

        Logger.debug("MintegralCachedRewardedAd - onClose() triggered")
        // The guard keeps a reward already set to true from being overwritten, so a completed view
        // stays true and only a skipped or partial one ends as false. The reward is settled before
        // closeListener, so code waiting on close can already read the reward outcome.
        if (!rewardedAd.adDisplay.rewardListener.isDone) {
            rewardedAd.adDisplay.rewardListener.set(false)
        }

        rewardedAd.adDisplay.closeListener.set(true)
    }

    override fun onShowFail(ids: MBridgeIds?, errorMsg: String?) {
        // A null message becomes an empty string for both the log and the error.
        val errMessage = errorMsg ?: ""
        Logger.debug("MintegralCachedRewardedAd - onShowError() triggered - $errMessage.")
        rewardedAd
            .adDisplay
            .displayEventStream.sendEvent(DisplayResult(
                DisplayResult.Error(
                    DisplayResult.ErrorType.INTERNAL_ERROR,
                    errMessage,
                    RequestFailure.INTERNAL
                )
            ))
    }

    override fun onVideoLoadSuccess(ids: MBridgeIds?) {
        Logger.debug("MintegralCachedRewardedAd - onLoad() triggered")
        // A successful fetch hands back the cached ad itself as the displayable result.
        fetchResult.set(DisplayableFetchResult(rewardedAd))
    }

    override fun onVideoLoadFail(ids: MBridgeIds?, errorMsg: String?) {
        val errMessage = errorMsg ?: ""
        Logger.debug("MintegralCachedRewardedAd - onFetchError() triggered - $errMessage.")

        // The failure type is derived from the message text through FetchErrorMapper, while the
        // raw errorMsg is kept as the failure's description.
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(FetchErrorMapper.toRequestFailure(errMessage),
                    errorMsg)
            )
        )
    }

    override fun onAdShow(ids: MBridgeIds?) {
        Logger.debug("MintegralCachedRewardedAd - onImpression() triggered")

        // The success event is sent before the metadata lookup, so display success does not wait
        // on metadata.
        rewardedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)

        rewardedAd
            .metadataProvider
            .getMetadataForInstance(
                Constants.AdType.REWARDED,
                rewardedAd.instanceId,
                RewardedMetadataCallback(rewardedAd)
            )
    }

    override fun onVideoAdClicked(ids: MBridgeIds?) {
        Logger.debug("MintegralCachedRewardedAd - onClick() triggered")

        rewardedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    //Unused callbacks
    override fun onVideoComplete(ids: MBridgeIds?) {}
    override fun onEndcardShow(ids: MBridgeIds?) {}
    override fun onLoadSuccess(ids: MBridgeIds?) {}
}
