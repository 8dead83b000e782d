/*
 * Completes a Vungle banner's fetch future from its load callback. A successful load yields a
 * result wrapping the cached banner, and an error yields a FetchFailure built from the exception.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.error.VungleException

internal class VungleBannerLoadCallback(
    private val bannerAd: VungleCachedBannerAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : LoadAdCallback {

    override fun onAdLoad(id: String) {
        Logger.debug("VungleCachedBannerAd - onLoad() triggered")
        fetchResult.set(DisplayableFetchResult(bannerAd))
    }

    override fun onError(id: String, exception: VungleException) {
        Logger.debug("VungleCachedBannerAd - onFetchError() triggered - id: ${id} - message: ${exception.localizedMessage}.")
        // The id is only logged. toRequestFailure classifies the exception, and its message, which
        // may be null, becomes the failure text.
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    exception.toRequestFailure(),
                    exception.message
                )
            )
        )
    }
}
