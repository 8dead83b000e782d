/*
 * Rewarded Amazon fullscreen ad that reuses the fullscreen base and settles the reward through the
 * shared AdDisplay. The listener built for it is given this adapter: completion grants the reward,
 * and close first refuses the reward if nothing has set it yet, then signals close.
 */
package com.fyber.offerwall

import com.amazon.device.ads.DTBAdInterstitialListener
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService

internal class AmazonRewardedAdapter(
    bidPrice: Double,
    bidInfo: String,
    fetchFuture: SettableFuture<DisplayableFetchResult>,
    uiThreadExecutorService: ExecutorService,
    contextReference: ContextReference,
    apsApiWrapper: ApsApiWrapper,
    adDisplay: AdDisplay
) : AmazonFullscreenAdapter(
    bidPrice,
    bidInfo,
    fetchFuture,
    uiThreadExecutorService,
    contextReference,
    apsApiWrapper,
    adDisplay
) {

    override fun getListener(): DTBAdInterstitialListener {
        // A new listener on each call, each holding this adapter so it can call back into
        // onCompletion and onClose.
        return AmazonRewardedAdapterListener(this)
    }

    override fun onClose() {
        Logger.debug(ADAPTER_NAME + " - onClose() triggered")
        // The reward is decided before the close signal goes out. If the video did not complete,
        // the reward ends as false, so it is always settled by the time close is set.
        if (!adDisplay.rewardListener.isDone) {
            adDisplay.rewardListener.set(false)
        }
        adDisplay.closeListener.set(true)
    }

    /** The video played to its end: the reward is granted. */
    fun onCompletion() {
        Logger.debug(ADAPTER_NAME + " - onCompletion() triggered")
        adDisplay.rewardListener.set(true)
    }

    /** Gives the ad up: a fetch still waiting for it fails as canceled. */
    fun release() {
        fetchFuture.set(DisplayableFetchResult(FetchFailure(RequestFailure.CANCELED, "The ad was released")))
    }

    override fun getLogTag(): String {
        return ADAPTER_NAME
    }

    companion object {
        private const val ADAPTER_NAME = "AmazonRewardedAdapter"
    }
}
