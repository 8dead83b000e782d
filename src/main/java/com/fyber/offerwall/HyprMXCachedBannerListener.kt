/*
 * Relays HyprMX banner callbacks for one cached banner. Load success and failure complete the
 * cached ad's fetch future, and clicks go to its display's click stream. Close and open are only
 * logged, and leaving the application is ignored.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.hyprmx.android.sdk.banner.HyprMXBannerListener
import com.hyprmx.android.sdk.banner.HyprMXBannerView
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.Placement

internal class HyprMXCachedBannerListener(
    private val cachedAd: HyprMXCachedBannerAd,
    private val placement: Placement
) : HyprMXBannerListener {

    override fun onAdClicked(ad: HyprMXBannerView) {
        Logger.debug("HyprMXCachedBannerAd - onClick() triggered")
        cachedAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdClosed(ad: HyprMXBannerView) {
        Logger.debug("HyprMXCachedBannerAd - onClose() triggered")
    }

    override fun onAdFailedToLoad(
        ad: HyprMXBannerView,
        error: HyprMXErrors
    ) {
        // Before the future fails, the banner is removed from the shared banner cache under its
        // placement name, so a later lookup does not find it there. The HyprMX error is mapped to
        // a request failure, and its text becomes the message.
        Logger.debug("HyprMXCachedBannerAd - onFetchError() triggered")
        AdsCache.bannerAds.remove(placement.name)
        cachedAd.fetchFuture.set(
            DisplayableFetchResult(
                FetchFailure(
                    error.toRequestFailure(), error.toString()
                )
            )
        )
    }

    override fun onAdLeftApplication(ad: HyprMXBannerView) {
    }

    override fun onAdLoaded(ad: HyprMXBannerView) {
        Logger.debug("HyprMXCachedBannerAd - onLoad() triggered")
        cachedAd.fetchFuture.set(DisplayableFetchResult(cachedAd))
    }

    override fun onAdOpened(ad: HyprMXBannerView) {
        Logger.debug("HyprMXCachedBannerAd - onImpression() triggered")
    }
}
