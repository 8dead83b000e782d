/*
 * Turns Marketplace banner load callbacks into the result of a pending fetch. On success it stores
 * the loaded banner on the cached ad and completes the future with that ad. On failure it logs the
 * error and completes the future with a FetchFailure mapped from the load error.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadError
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerAd
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerListener
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridgeAd

class MarketplaceBannerLoadListener(
    val cachedBannerAd: MarketplaceCachedBannerAd,
    val result: SettableFuture<DisplayableFetchResult>,
) : MarketplaceBannerListener {

    override fun onAdLoaded(ad: MarketplaceBridgeAd) {
        val loadedBanner = ad as MarketplaceBannerAd
        // The banner is stored before the future is set, so whoever reads the result gets a cached
        // ad that already holds it.
        cachedBannerAd.apply {
            banner = loadedBanner
        }.let { result.set(DisplayableFetchResult(it)) }
    }

    override fun onAdLoadFailed(error: MarketplaceAdLoadError) {
        Logger.error("MarketplaceBannerLoadListener - Failed to load Banner Ad from Fyber Marketplace. Error: $error")

        // Failure type comes from error.toRequestFailure(), and the error's own message is kept as
        // the description.
        result.set(
            DisplayableFetchResult(
                FetchFailure(
                    error.toRequestFailure(),
                    error.errorMessage
                )
            )
        )
    }
}
