/*
 * Turns the Google Ad Manager interstitial load callback into the result of a pending fetch. Each
 * outcome first updates the cached ad wrapper and then completes the fetch future, either with
 * that wrapper or with a mapped failure and the SDK's message.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback

internal class AdManagerInterstitialLoadListener(
    private val cachedAd: GamCachedInterstitialAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : AdManagerInterstitialAdLoadCallback() {

    override fun onAdFailedToLoad(loadError: LoadAdError) {
        // The cached ad records the error before the future completes, so code woken by the future
        // sees the updated wrapper.
        cachedAd.onFetchError(loadError)
        // Any error code not listed here becomes UNKNOWN.
        val requestFailure = when (loadError.code) {
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> RequestFailure.INTERNAL
            AdRequest.ERROR_CODE_INVALID_REQUEST -> RequestFailure.CONFIGURATION_ERROR
            AdRequest.ERROR_CODE_NETWORK_ERROR -> RequestFailure.NETWORK_ERROR
            AdRequest.ERROR_CODE_NO_FILL -> RequestFailure.NO_FILL
            else -> RequestFailure.UNKNOWN
        }

        fetchResult.set(DisplayableFetchResult(FetchFailure(requestFailure, loadError.message)))
    }

    override fun onAdLoaded(adManagerInterstitialAd: AdManagerInterstitialAd) {
        cachedAd.onLoad(adManagerInterstitialAd)
        // The future carries the cached wrapper rather than the raw SDK ad, and only after onLoad
        // has stored the loaded ad.
        fetchResult.set(DisplayableFetchResult(cachedAd))
    }
}
