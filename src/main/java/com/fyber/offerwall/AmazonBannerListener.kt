/*
 * Turns Amazon banner load outcomes into the adapter's fetch result. A successful load completes
 * fetchFuture with a displayable AmazonCachedBannerAd built from the adapter's price, view, size,
 * screen utils and ad display. A failed load completes it with NO_FILL. Clicks are passed to the
 * adapter, and the remaining banner events are ignored.
 */
package com.fyber.offerwall

import android.view.View
import com.amazon.device.ads.DTBAdBannerListener
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

class AmazonBannerListener(private val adAdapter: FetchableAdapter) : DTBAdBannerListener {
    override fun onAdLoaded(bannerView: View) {
        Logger.debug("AmazonBannerAdapter - onLoad() triggered")
        adAdapter.fetchFuture.set(
            DisplayableFetchResult(
                AmazonCachedBannerAd(
                    adAdapter.price,
                    adAdapter.dtbAdView,
                    adAdapter.width,
                    adAdapter.height,
                    adAdapter.screenUtils,
                    adAdapter.adDisplay,
                ),
            ),
        )
    }

    override fun onImpressionFired(bannerView: View) {}

    override fun onAdFailed(bannerView: View) {
        Logger.debug("AmazonBannerAdapter - onLoadError() triggered")
        adAdapter.fetchFuture.set(
            DisplayableFetchResult(
                FetchFailure.NO_FILL,
            ),
        )
        // On failure no cached ad is built around the view, so the view is destroyed here, after
        // the future has been completed.
        adAdapter.dtbAdView.destroy()
    }

    override fun onAdClosed(bannerView: View) {}

    override fun onAdLeftApplication(bannerView: View) {}

    override fun onAdClicked(bannerView: View) {
        adAdapter.onClick()
    }

    override fun onAdOpen(bannerView: View) {}
}
