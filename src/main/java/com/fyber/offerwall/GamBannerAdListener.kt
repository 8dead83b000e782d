/*
 * Google Ad Manager banner listener that turns load, impression and click callbacks into calls on
 * the cached banner and a result on the fetch future. A successful load resolves the future with
 * the banner itself. A failed load first notifies the banner, then resolves the future with a
 * mapped failure.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

class GamBannerAdListener internal constructor(
    private val cachedBannerAd: GamCachedBannerAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>,
) : AdListener() {

    // Called when an impression is recorded.
    override fun onAdImpression() {
        Logger.debug("GAMCachedBannerAd - onImpression() triggered")
        cachedBannerAd.onBillableImpression()
    }

    // Called when an ad fails to load.
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        cachedBannerAd.onFetchError(loadAdError)
        val errorCode = loadAdError.code
        val message = loadAdError.message
        // Four known load error codes map to specific request failures, and any other code becomes
        // UNKNOWN. The SDK's message is kept as the failure text.
        val requestFailure = when (errorCode) {
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> RequestFailure.INTERNAL
            AdRequest.ERROR_CODE_INVALID_REQUEST -> RequestFailure.CONFIGURATION_ERROR
            AdRequest.ERROR_CODE_NETWORK_ERROR -> RequestFailure.NETWORK_ERROR
            AdRequest.ERROR_CODE_NO_FILL -> RequestFailure.NO_FILL
            else -> RequestFailure.UNKNOWN
        }
        fetchResult.set(DisplayableFetchResult(FetchFailure(requestFailure, message)))
    }

    override fun onAdLoaded() {
        Logger.debug("GAMCachedBannerAd - onLoad() triggered")
        fetchResult.set(DisplayableFetchResult(cachedBannerAd))
    }

    override fun onAdClicked() {
        cachedBannerAd.onClick()
    }
}
