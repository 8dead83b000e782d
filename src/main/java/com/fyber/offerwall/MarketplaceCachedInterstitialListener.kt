/*
 * Completes one fetch future from Marketplace interstitial load callbacks. On success it stores
 * the loaded ad on the cached interstitial and returns that cached ad. On failure it returns a
 * failure built from the load error.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadError
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridgeAd
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialAd
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialListener

/**
 * Interstitial Ad Listener for Fyber Marketplace Interstitial Ad implementation.
 * Listens for Ad load success and fail events
 */
internal class MarketplaceCachedInterstitialListener(
    private val cachedInterstitialAd: MarketplaceCachedInterstitialAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : MarketplaceInterstitialListener {
    override fun onAdLoaded(ad: MarketplaceBridgeAd) {
        // The cast expects the bridge to deliver an interstitial. The ad is stored before the
        // future is set, so a caller woken by the future can already show it.
        cachedInterstitialAd.marketplaceAd = ad as MarketplaceInterstitialAd
        fetchResult.set(DisplayableFetchResult(cachedInterstitialAd))
    }

    override fun onAdLoadFailed(adLoadError: MarketplaceAdLoadError) {
        Logger.error("MarketplaceInterstitialLoadListener - Failed to load Interstitial Ad from Fyber Marketplace. Error: $adLoadError")
        // The load error is mapped to a request failure, and its message is kept as the failure
        // text.
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    adLoadError.toRequestFailure(),
                    adLoadError.errorMessage
                )
            )
        )
    }
}
