/*
 * Wraps a HyBid rewarded ad and turns its listener callbacks into FairBid fetch and display
 * signals. Construction creates the ad through the API wrapper, either by markup or by zone, and
 * links it to a VerveRewardedListener that calls back into this object. The load callbacks
 * complete fetchFuture. The show, click, reward, impression and close callbacks feed the shared
 * AdDisplay.
 */
package com.fyber.offerwall

import android.content.Context
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import net.pubnative.lite.sdk.rewarded.HyBidRewardedAd

abstract class VerveRewardedAdBase(
    verveSDKAPIWrapper: VerveSdkApiWrapper,
    context: Context,
    zoneId: String,
    adMarkup: String?,
    adDisplay: AdDisplay,
) : VerveRewardedAdapter {

    val adDisplay: AdDisplay = adDisplay

    val fetchFuture: SettableFuture<DisplayableFetchResult> = SettableFuture.create()

    /**
     * A non-null adMarkup selects the markup-based ad; without it the ad is requested by zone
     * only. The listener receives the created ad after it is built.
     */
    val verveRewardedAd: HyBidRewardedAd = run {
        val rewardedListener = VerveRewardedListener(
            this,
            VerveErrorMapper()
        )
        if (adMarkup != null) {
            verveSDKAPIWrapper.getRewardedAdForMarkup(
                context, zoneId, adMarkup, rewardedListener
            )
        } else {
            verveSDKAPIWrapper.getRewardedAd(
                context, zoneId, rewardedListener
            )
        }.also(rewardedListener::setRewardedAd)
    }

    override fun onLoadSuccess(ad: Any) {
        fetchFuture.set(DisplayableFetchResult(this))
    }

    override fun onLoadFailure(loadError: VerveFetchError) {
        // Expects a VerveFetchFailure; any other VerveFetchError throws ClassCastException.
        loadError as VerveFetchFailure
        fetchFuture.set(DisplayableFetchResult(loadError.fetchFailure))
    }

    override fun isAvailable() = verveRewardedAd.isReady

    override fun onClick() {
        adDisplay.clickEventStream.sendEvent(true)
    }

    /**
     * Resolves the reward as false if no reward arrived, so the reward listener is settled before
     * the close is signalled.
     */
    override fun onClose() {
        if (!adDisplay.rewardListener.isDone) {
            adDisplay.rewardListener.set(false)
        }
        adDisplay.closeListener.set(true)
    }

    override fun onImpression() {
        adDisplay.displayEventStream.sendEvent(
            DisplayResult.SUCCESS
        )
    }

    override fun onReward() {
        adDisplay.rewardListener.set(true)
    }

    override fun show(): AdDisplay {
        // When the ad is not ready, nothing is shown, NOT_READY is emitted and the same AdDisplay
        // is returned.
        if (verveRewardedAd.isReady) {
            verveRewardedAd.show()
        } else {
            adDisplay.displayEventStream.sendEvent(
                DisplayResult.NOT_READY
            )
        }
        return adDisplay
    }

    override fun onDisplayFailure(displayFailure: VerveFetchError) {
        displayFailure as DisplayErrorResult
        adDisplay.displayEventStream.sendEvent(
            DisplayResult(
                displayFailure.error
            )
        )
    }

}
