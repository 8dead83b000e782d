/*
 * Bridges AdMob's interstitial load result into the mediation fetch flow. Each outcome first
 * updates the shared cached ad wrapper and then completes the fetch future that the caller waits
 * on. On failure the AdMob error code becomes a RequestFailure inside a FetchFailure; on success
 * the cached ad itself is the displayable result.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

internal class AdMobInterstitialLoadCallback(
    private val cachedAd: AdMobCachedInterstitialAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : InterstitialAdLoadCallback() {

    override fun onAdFailedToLoad(loadError: LoadAdError) {
        // The cached ad records the error before the future completes, so it already holds the
        // failure when anything waiting on the future resumes.
        cachedAd.onFetchError(loadError)

        // For example, ERROR_CODE_NO_FILL maps to NO_FILL, and any code not listed here falls
        // through to UNKNOWN.
        val requestFailure = when (loadError.code) {
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> RequestFailure.INTERNAL
            AdRequest.ERROR_CODE_INVALID_REQUEST -> RequestFailure.CONFIGURATION_ERROR
            AdRequest.ERROR_CODE_NETWORK_ERROR -> RequestFailure.NETWORK_ERROR
            AdRequest.ERROR_CODE_NO_FILL -> RequestFailure.NO_FILL
            else -> RequestFailure.UNKNOWN
        }

        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(requestFailure, loadError.message)
            )
        )
    }

    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        // The loaded ad is handed to the cached wrapper first, because that same wrapper is then
        // returned as the fetch result.
        cachedAd.onLoad(interstitialAd)

        fetchResult.set(
            DisplayableFetchResult(cachedAd)
        )
    }
}
