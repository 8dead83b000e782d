/*
 * Passes the outcome of one Fyber Marketplace rewarded load to the mediation layer. Each callback
 * completes the shared SettableFuture. On success, the loaded ad is first stored in the cached ad
 * wrapper, and the future gets that wrapper. On failure, the future gets a FetchFailure built from
 * the marketplace error.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadError
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedAd
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedListener

internal class MarketplaceRewardedLoadListener(
    private val cachedRewardedAd: MarketplaceCachedRewardedAd,
    private val result: SettableFuture<DisplayableFetchResult>
) : MarketplaceRewardedListener {

    override fun onAdLoadFailed(adLoadError: MarketplaceAdLoadError) {
        Logger.error("MarketplaceRewardedLoadListener - Failed to load Rewarded Ad from Fyber Marketplace. Error: $adLoadError")
        val requestFailure = adLoadError.toRequestFailure()
        result.set(
            DisplayableFetchResult(FetchFailure(requestFailure, adLoadError.errorMessage))
        )
    }

    override fun onAdLoaded(ad: MarketplaceRewardedAd) {
        // The ad is stored before the future is set, so anyone waiting on the result gets a
        // wrapper that already holds the ad.
        cachedRewardedAd.rewardedAd = ad
        result.set(DisplayableFetchResult(cachedRewardedAd))
    }
}
