/*
 * Bridges Mintegral interstitial callbacks to FairBid's fetch future and ad display events for one
 * MintegralCachedInterstitialAd. The load callbacks complete fetchResult with either the ad or a
 * mapped fetch failure. The show, click and close callbacks push into the ad's event streams and
 * its close listener.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.mbridge.msdk.newinterstitial.out.NewInterstitialListener
import com.mbridge.msdk.out.MBridgeIds
import com.mbridge.msdk.out.RewardInfo

class MintegralInterstitialListener(
    val interstitialAd: MintegralCachedInterstitialAd,
    val fetchResult: SettableFuture<DisplayableFetchResult>,
) : NewInterstitialListener {
    /**
     * The fetch is not completed here; only onResourceLoadSuccess or onResourceLoadFail resolves
     * fetchResult.
     */
    override fun onLoadCampaignSuccess(ids: MBridgeIds?) {
        // No-Op
    }

    override fun onResourceLoadSuccess(ids: MBridgeIds?) {
        Logger.debug("MintegralCachedInterstitialAd - onLoad() triggered")
        fetchResult.set(DisplayableFetchResult(interstitialAd))
    }

    /**
     * A null error is mapped and logged as an empty string, but the raw nullable error is kept as
     * the failure message.
     */
    override fun onResourceLoadFail(ids: MBridgeIds?, error: String?) {
        val errorMessage = error ?: ""
        Logger.debug("MintegralCachedInterstitialAd - onFetchError() triggered - $errorMessage.")
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    FetchErrorMapper.toRequestFailure(errorMessage),
                    error,
                ),
            ),
        )
    }

    override fun onVideoComplete(ids: MBridgeIds?) {
        // No-Op
    }

    override fun onEndcardShow(ids: MBridgeIds?) {
        // No-Op
    }

    /**
     * Reports a successful display, then asks the metadata provider for this instance's
     * interstitial metadata, with MintegralMetadataCallback receiving the result.
     */
    override fun onAdShow(ids: MBridgeIds?) {
        Logger.debug("MintegralCachedInterstitialAd - onImpression() triggered")
        interstitialAd.events.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        interstitialAd.metadataProvider
            .getMetadataForInstance(
                Constants.AdType.INTERSTITIAL,
                interstitialAd.instanceId,
                MintegralMetadataCallback(interstitialAd),
            )
    }

    /**
     * Every show failure is reported as an internal error whatever the SDK message says; the
     * message only goes into the error text.
     */
    override fun onShowFail(ids: MBridgeIds?, error: String?) {
        val errorMessage = error ?: ""
        Logger.debug("MintegralCachedInterstitialAd - onShowError() triggered - $errorMessage.")
        interstitialAd.events.displayEventStream.sendEvent(
            DisplayResult(
                DisplayResult.Error(
                    DisplayResult.ErrorType.INTERNAL_ERROR,
                    errorMessage,
                    RequestFailure.INTERNAL,
                ),
            ),
        )
    }

    override fun onAdClicked(ids: MBridgeIds?) {
        Logger.debug("MintegralCachedInterstitialAd - onClick() triggered")
        interstitialAd.events.clickEventStream.sendEvent(true)
    }

    /**
     * Closing completes the ad's close listener. The reward info is ignored, and
     * onAdCloseWithNIReward does nothing.
     */
    override fun onAdClose(ids: MBridgeIds?, info: RewardInfo?) {
        Logger.debug("MintegralCachedInterstitialAd - onClose() triggered")
        interstitialAd.events.closeListener.set(true)
    }

    override fun onAdCloseWithNIReward(ids: MBridgeIds?, info: RewardInfo?) {
        // No-Op
    }
}
