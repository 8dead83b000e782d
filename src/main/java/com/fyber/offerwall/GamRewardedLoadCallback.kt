/*
 * Connects a Google Mobile Ads rewarded load to the SDK's fetch future. On success it gives the
 * loaded ad to cachedAd and completes the future with that cached ad. On failure it notifies
 * cachedAd, converts the ad error code into a RequestFailure type and completes the future with a
 * FetchFailure that carries the error's message. In both paths cachedAd is updated before the
 * future is set, so code waiting on the future sees the cached ad already changed.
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

internal class GamRewardedLoadCallback(
    @JvmField val cachedAd: GamCachedRewardedAd,
    @JvmField val fetchResult: SettableFuture<DisplayableFetchResult>
) : RewardedAdLoadCallback() {

    override fun onAdFailedToLoad(adError: LoadAdError) {
        cachedAd.onFetchError(adError)

        // Only these four codes are mapped, and any other code becomes UNKNOWN.
        val errorType = when (adError.code) {
            AdRequest.ERROR_CODE_NO_FILL -> RequestFailure.NO_FILL
            AdRequest.ERROR_CODE_NETWORK_ERROR -> RequestFailure.NETWORK_ERROR
            AdRequest.ERROR_CODE_INVALID_REQUEST -> RequestFailure.CONFIGURATION_ERROR
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> RequestFailure.INTERNAL
            else -> RequestFailure.UNKNOWN
        }

        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(errorType, adError.message)
            )
        )
    }

    override fun onAdLoaded(rewardedAd: RewardedAd) {
        // The ad has to be stored before the future completes, because the result hands back
        // cachedAd itself and not the RewardedAd.
        cachedAd.onLoad(rewardedAd)
        fetchResult.set(DisplayableFetchResult(cachedAd))
    }
}
