/*
 * Bridges InMobi banner callbacks to the SDK's cached banner and its fetch future. A load success
 * hands the banner to bannerAd and completes fetchResult with a displayable result. Either failure
 * callback destroys any banner already held, clears the frame and completes fetchResult with a
 * failure mapped from the InMobi status. An impression marks the billable impression, a click is
 * forwarded, and a display is only logged.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener

internal class InMobiAdListener(
    private val bannerAd: InMobiCachedBannerAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : BannerAdEventListener() {
    override fun onAdLoadSucceeded(inMobiBanner: InMobiBanner, info: AdMetaInfo) {
        Logger.debug("InMobiBannerAdListener - onAdLoadSucceeded() - do nothing")

        // bannerAd receives the banner before the future completes, so code waiting on fetchResult
        // finds it already loaded.
        bannerAd.onLoad(inMobiBanner)

        fetchResult.set(DisplayableFetchResult(bannerAd))
    }

    override fun onAdLoadFailed(
        inMobiBanner: InMobiBanner,
        inMobiAdRequestStatus: InMobiAdRequestStatus
    ) {
        Logger.debug("InMobiBannerAdListener - onAdLoadFailed() triggered")
        Logger.debug("InMobiCachedBannerAd - onFetchError() triggered - ${inMobiAdRequestStatus.statusCode} - ${inMobiAdRequestStatus.message}.")

        // Cleanup happens only when bannerAd already holds a banner. Otherwise the failure is
        // simply reported.
        bannerAd.inMobiBanner?.let {
            it.destroy()
            bannerAd.bannerFrame.removeAllViews()
        }

        fetchResult.set(
            DisplayableFetchResult(
                InMobiConstants.toFetchFailure(
                    inMobiAdRequestStatus
                )
            )
        )
    }

    override fun onAdFetchFailed(
        inMobiBanner: InMobiBanner,
        inMobiAdRequestStatus: InMobiAdRequestStatus
    ) {
        Logger.debug("InMobiBannerAdListener - onAdFetchFailed() triggered (this should never happen ™)")
        Logger.debug("InMobiCachedBannerAd - onFetchError() triggered - ${inMobiAdRequestStatus.statusCode} - ${inMobiAdRequestStatus.message}.")

        // This is the same cleanup and failure mapping as onAdLoadFailed, so both failure paths
        // leave bannerAd in the same state.
        bannerAd.inMobiBanner?.let {
            it.destroy()
            bannerAd.bannerFrame.removeAllViews()
        }

        fetchResult.set(
            DisplayableFetchResult(
                InMobiConstants.toFetchFailure(
                    inMobiAdRequestStatus
                )
            )
        )
    }

    override fun onAdImpression(inMobiBanner: InMobiBanner) {
        // This flips the AdDisplay's billable-impression value to true on the first impression
        // InMobi reports.
        bannerAd.adDisplay.billableImpressionListener.set(true)

    }

    override fun onAdDisplayed(inMobiBanner: InMobiBanner) {
        Logger.debug("InMobiBannerAdListener - onAdDisplayed() triggered")
    }

    override fun onAdClicked(inMobiBanner: InMobiBanner, map: Map<Any, Any>) {
        Logger.debug("InMobiBannerAdListener - onAdClicked() triggered")

        // The click is forwarded to the cached ad, and the click metadata map is ignored.
        bannerAd.onClick()
    }
}
