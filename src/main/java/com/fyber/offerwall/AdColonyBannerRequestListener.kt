/*
 * Receives AdColony banner request callbacks and turns them into the outcome of a pending fetch. A
 * fill stores the returned view on the cached banner and completes the future with that cached ad,
 * and a no-fill completes it with a NO_FILL failure. A click goes to the cached ad's click stream.
 * The cached banner ad is shared state: it is read for the zone id and PMN value in logs and
 * written with the banner view.
 */
package com.fyber.offerwall

import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyZone
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class AdColonyBannerRequestListener(
    private val fetchResult: SettableFuture<DisplayableFetchResult>,
    private val adColonyCachedBannerAd: AdColonyCachedBannerAd
) : AdColonyAdViewListener() {

    override fun onRequestNotFilled(zone: AdColonyZone) {
        // When pmnAd is null, let yields null and orEmpty turns it into an empty string, so the
        // log line ends after the zone id.
        Logger.debug(
            "AdColonyCachedBannerAd: onNoFill called for zone id = ${adColonyCachedBannerAd.zoneId}" +
                    adColonyCachedBannerAd.pmnAd?.let { " and PMN = $it" }.orEmpty()
        )
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    RequestFailure.NO_FILL,
                    "No fill for the zone"
                )
            )
        )
    }

    override fun onRequestFilled(adColonyAdView: AdColonyAdView) {
        // The view is stored before the future is set, so whoever takes the fetch result finds
        // bannerView already assigned.
        adColonyCachedBannerAd.bannerView = adColonyAdView
        Logger.debug(
            "AdColonyCachedBannerAd: onRequestFilled called for zone id = ${adColonyCachedBannerAd.zoneId}" +
                    adColonyCachedBannerAd.pmnAd?.let { " and PMN = $it" }.orEmpty()
        )
        fetchResult.set(DisplayableFetchResult(adColonyCachedBannerAd))
    }

    override fun onClicked(ad: AdColonyAdView) {
        Logger.debug("AdColonyCachedBannerAd - onClick() triggered")
        adColonyCachedBannerAd.adDisplay.clickEventStream.sendEvent(true)
    }
}
