/*
 * Bridges a UnityAds BannerView's callbacks to one fetch: a load or a failure completes the fetch
 * future, clicks go to the cached ad's display, and leaving the application is ignored.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView

/** Completes a UnityAds banner fetch and passes the banner's clicks to its display. */
internal class UnityBannerListener(
    private val fetchResult: SettableFuture<DisplayableFetchResult>,
    private val cachedAd: UnityBannerCachedAd
) : BannerView.IListener {
    override fun onBannerLoaded(bannerAdView: BannerView) {
        Logger.debug("UnityAdsBannerCachedAd - onLoad() called")
        // The cached ad itself becomes the displayable result of the fetch.
        fetchResult.set(DisplayableFetchResult(cachedAd))
    }

    override fun onBannerFailedToLoad(bannerAdView: BannerView, errorInfo: BannerErrorInfo) {
        Logger.debug("UnityAdsBannerCachedAd - onFetchError() called with message \"${errorInfo.errorMessage}\"")
        // Only NO_FILL keeps its own meaning, as the shared FetchFailure.NO_FILL; any other Unity
        // error code becomes UNKNOWN, with Unity's message kept as the reason.
        val failure = when (errorInfo.errorCode) {
            BannerErrorCode.NO_FILL -> FetchFailure.NO_FILL
            else -> FetchFailure(RequestFailure.UNKNOWN, errorInfo.errorMessage)
        }
        fetchResult.set(DisplayableFetchResult(failure))
    }

    override fun onBannerClick(bannerAdView: BannerView) {
        Logger.debug("UnityAdsBannerCachedAd - onClick() called")
        // Each Unity click sends true once on the display's click stream.
        cachedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onBannerLeftApplication(bannerView: BannerView) {}
}
