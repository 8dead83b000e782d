/*
 * Completes a fetch future from the ad SDK's load callback. On success the result wraps the cached
 * rewarded ad, and on error it wraps a FetchFailure built from the exception. Both paths set a
 * value rather than failing the future, so callers always read a DisplayableFetchResult.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.error.VungleException

class VungleRewardedFetchCallback(
    val rewardedVideoAd: VungleCachedRewardedVideoAd,
    val fetchResult: SettableFuture<DisplayableFetchResult>
) : LoadAdCallback {

    override fun onAdLoad(id: String) {
        Logger.debug("VungleCachedRewardedVideoAd - onLoad() triggered")
        fetchResult.set(DisplayableFetchResult(rewardedVideoAd))
    }

    override fun onError(id: String, exception: VungleException) {
        Logger.debug(
            "VungleCachedRewardedVideoAd" +
                " - onFetchError() triggered - id: $id - message: ${exception.localizedMessage}."
        )
        // The SDK exception is mapped to a request failure reason by VungleHelper, and its message
        // is kept alongside it.
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    VungleHelper.toRequestFailure(exception),
                    exception.message
                )
            )
        )
    }
}
