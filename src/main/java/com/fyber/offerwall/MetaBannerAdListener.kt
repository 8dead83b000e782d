/*
 * Completes a pending banner fetch from the Meta ad SDK's listener callbacks. A successful load
 * completes the future with the banner itself, and an error completes it with a failure. Clicks
 * are pushed onto the banner display's click event stream.
 */
package com.fyber.offerwall

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class MetaBannerAdListener(
    val bannerAd: MetaCachedBannerAd,
    val fetchResult: SettableFuture<DisplayableFetchResult>
) : AdListener {

    override fun onError(ad: Ad, adError: AdError) {
        Logger.debug("MetaCachedBannerAd - onError() triggered - ${adError.errorCode} - ${adError.errorMessage}.")

        // The failed view is destroyed first. The failure then carries the adapter's mapping of
        // the error together with the SDK's message.
        bannerAd.adView.destroy()
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(MetaNetworkAdapter.toRequestFailure(adError), adError.errorMessage)
            )
        )
    }

    override fun onAdLoaded(ad: Ad) {
        Logger.debug("MetaCachedBannerAd - onLoad() triggered")

        fetchResult.set(DisplayableFetchResult(bannerAd))
    }

    override fun onAdClicked(ad: Ad) {
        Logger.debug("MetaCachedBannerAd - onClick() triggered")

        bannerAd.adDisplay.clickEventStream.sendEvent(true)
    }

    /**
     * Impressions are only logged here, and nothing is sent to the display.
     */
    override fun onLoggingImpression(ad: Ad) {
        Logger.debug("MetaCachedBannerAd - onImpression() triggered")
    }
}
