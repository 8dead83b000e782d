package com.fyber.offerwall

import com.amazon.device.ads.DTBAdInterstitialListener
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

import java.util.concurrent.ExecutorService

/**
 * Interstitial form of AmazonFullscreenAdapter: every constructor value is passed straight to the base
 * class, which holds the shared bid and display state.
 */
internal class AmazonInterstitialAdapter(bidPrice: Double, bidInfo: String, fetchFuture: SettableFuture<DisplayableFetchResult>, uiThreadExecutorService: ExecutorService, contextReference: ContextReference, apsApiWrapper: ApsApiWrapper, adDisplay: AdDisplay) : AmazonFullscreenAdapter(bidPrice, bidInfo, fetchFuture, uiThreadExecutorService, contextReference, apsApiWrapper, adDisplay){

    /**
     * This tag prefixes every log line of the shared base class.
     */
    override fun getLogTag(): String = "AmazonInterstitialAdapter"

    /**
     * A new listener is created on each call, bound to this ad instance.
     */
    override fun getListener(): DTBAdInterstitialListener = AmazonInterstitialListener(this)
}
