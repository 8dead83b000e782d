package com.fyber.offerwall

import com.amazon.device.ads.DTBAdInterstitialListener
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService

class AmazonCachedRewardedAd(
    bidPrice: Double,
    bidInfo: String,
    fetchFuture: SettableFuture<DisplayableFetchResult>,
    uiThreadExecutorService: ExecutorService,
    contextReference: ContextReference,
    apsApiWrapper: ApsApiWrapper,
    adDisplay: AdDisplay
) : AmazonAdapterState(
    bidPrice,
    bidInfo,
    fetchFuture,
    uiThreadExecutorService,
    contextReference,
    apsApiWrapper,
    adDisplay
) {

    override fun createInterstitialListener(): DTBAdInterstitialListener {
        return AmazonRewardedAdapterListener(this)
    }

    override fun onClose() {
        Logger.debug(ADAPTER_NAME + " - onClose() triggered")
        // A reward set earlier by the listener is kept; only an unresolved reward is settled as
        // not granted.
        if (!adDisplay.rewardListener.isDone) {
            adDisplay.rewardListener.set(false)
        }
        // Close is signalled after the reward so observers of close already see a settled reward.
        adDisplay.closeListener.set(true)
    }

    override fun getAdapterName(): String {
        return ADAPTER_NAME
    }

    companion object {
        private const val ADAPTER_NAME = "AmazonRewardedAdapter"
    }
}
