/*
 * Completes a Vungle interstitial fetch future from the SDK's load callbacks. A load sets it to a
 * result wrapping the cached ad. An error sets a FetchFailure whose reason comes from VungleHelper
 * and whose message is the exception's message.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.error.VungleException

internal class VungleInterstitialLoadCallback(
    private val interstitialAd: VungleCachedInterstitialAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : LoadAdCallback {

    override fun onAdLoad(id: String) {
        Logger.debug("VungleCachedInterstitialAd - onLoad() triggered")
        fetchResult.set(DisplayableFetchResult(interstitialAd))
    }

    /**
     * The id argument is used only in the log line.
     */
    override fun onError(id: String, exception: VungleException) {
        Logger.debug("VungleCachedInterstitialAd - onFetchError() triggered - id: $id - message: ${exception.localizedMessage}.")
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    VungleHelper.toRequestFailure(exception), exception.message
                )
            )
        )
    }
}
