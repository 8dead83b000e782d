/*
 * Adapts Google Mobile Ads banner callbacks to a cached AdMob banner and its fetch future. A
 * successful load completes the future with the cached banner. A failed load maps the AdMob error
 * code to a mediation failure. Clicks and impressions are forwarded to the cached banner object.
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

class AdMobBannerAdListener(
    val cachedBannerAd: AdMobCachedBannerAd,
    val fetchResult: SettableFuture<DisplayableFetchResult>
) : AdListener() {

    override fun onAdClicked() {
        cachedBannerAd.onClick()
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        // The load error is first reported to the cached banner through onShowError, and only then
        // is the fetch future completed with a failure.
        cachedBannerAd.onShowError(error)

        // For example, ERROR_CODE_NO_FILL becomes NO_FILL. Any code not listed here becomes
        // UNKNOWN, and AdMob's own message is kept as the failure text.
        val mediationError = when (error.code) {
            AdRequest.ERROR_CODE_NO_FILL -> RequestFailure.NO_FILL
            AdRequest.ERROR_CODE_INVALID_REQUEST -> RequestFailure.CONFIGURATION_ERROR
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> RequestFailure.INTERNAL
            AdRequest.ERROR_CODE_NETWORK_ERROR -> RequestFailure.NETWORK_ERROR
            else -> RequestFailure.UNKNOWN
        }
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(mediationError, error.message)
            )
        )
    }

    override fun onAdImpression() {
        Logger.debug("AdMobCachedBannerAd - onImpression() triggered")
        // AdMob's impression callback is treated as the billable impression for this banner.
        cachedBannerAd.onBillableImpression()
    }

    override fun onAdLoaded() {
        Logger.debug("AdMobCachedBannerAd - onLoad() triggered")
        fetchResult.set(
            DisplayableFetchResult(cachedBannerAd)
        )
    }
}
