/*
 * Turns an AdMob rewarded-ad load outcome into a FairBid fetch result. Each callback first updates
 * the cached ad holder and only then completes the shared future. Listeners on the future
 * therefore see the holder already loaded or already marked failed.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

internal class AdMobRewardedLoadCallback(
    cachedAd: AdMobCachedRewardedAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : RewardedAdLoadCallback() {

    /**
     * Kept as the handler interface so both callbacks report to the same cached ad that the caller
     * created and still holds.
     */
    private val adHolder: CachedAdEventHandler<RewardedAd> = cachedAd

    override fun onAdFailedToLoad(adError: LoadAdError) {
        adHolder.onFetchError(adError)

        // Maps the AdMob load error code to a FairBid request failure
        val requestFailure = when (adError.code) {
            // Only these four codes get their own failure; any other AdMob code, including newer
            // ones, becomes UNKNOWN.
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> RequestFailure.INTERNAL
            AdRequest.ERROR_CODE_INVALID_REQUEST -> RequestFailure.CONFIGURATION_ERROR
            AdRequest.ERROR_CODE_NETWORK_ERROR -> RequestFailure.NETWORK_ERROR
            AdRequest.ERROR_CODE_NO_FILL -> RequestFailure.NO_FILL
            else -> RequestFailure.UNKNOWN
        }

        fetchResult.set(DisplayableFetchResult(
            FetchFailure(requestFailure, adError.message)))
    }

    override fun onAdLoaded(rewardedAd: RewardedAd) {
        adHolder.onLoad(rewardedAd)

        // The holder itself is the displayable result, so whoever shows the ad uses the object
        // that just received the RewardedAd.
        fetchResult.set(DisplayableFetchResult(adHolder))
    }
}
