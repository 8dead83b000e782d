/*
 * Turns Mintegral banner callbacks for one cached banner into results. Load success or failure
 * completes the fetch future, an impression starts a metadata lookup for the banner's unit, and a
 * click goes to the display's click stream. Leave-app and full-screen callbacks do nothing, and
 * close is only logged.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.mbridge.msdk.out.BannerAdListener
import com.mbridge.msdk.out.MBridgeIds

internal class MintegralCachedBannerAdListener(
    private val cachedBannerAd: MintegralCachedBannerAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>,
) : BannerAdListener {
    override fun onLoadSuccessed(ad: MBridgeIds) {
        Logger.debug("MintegralCachedBannerAd - onLoad() called")
        fetchResult.set(DisplayableFetchResult(cachedBannerAd))
    }

    override fun onLoadFailed(ad: MBridgeIds, message: String) {
        Logger.debug("MintegralCachedBannerAd - onFetchError() called")
        // On failure, an existing banner view is released and its container cleared before the
        // future fails. With no view, both steps are skipped.
        cachedBannerAd.bannerView?.run {
            release()
            cachedBannerAd.container?.removeAllViews()
        }
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    RequestFailure.UNKNOWN,
                    message
                )
            )
        )
    }

    override fun onLogImpression(ad: MBridgeIds) {
        Logger.debug("MintegralCachedBannerAd - onImpression() called")

        // The lookup result goes to a MintegralMetadataListener for this banner, and nothing here
        // waits for it.
        cachedBannerAd.metadataProvider.getMetadataForInstance(
            Constants.AdType.BANNER,
            cachedBannerAd.unitId,
            MintegralMetadataListener(cachedBannerAd)
        )
    }

    override fun onClick(ad: MBridgeIds) {
        Logger.debug("MintegralCachedBannerAd - onClick() called")
        cachedBannerAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onLeaveApp(ad: MBridgeIds) {
    }

    override fun showFullScreen(ad: MBridgeIds) {
    }

    override fun closeFullScreen(ad: MBridgeIds) {
    }

    override fun onCloseBanner(ad: MBridgeIds) {
        Logger.debug("MintegralCachedBannerAd - onClose() called")
    }
}
