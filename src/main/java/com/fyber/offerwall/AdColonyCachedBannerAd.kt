/*
 * Requests an AdColony banner for one zone, either plain or carrying programmatic markup, and
 * later reports it through an AdDisplay. Both load paths pick the size from screenUtils and hand
 * an AdColonyBannerRequestListener the fetch future plus this instance. show() and isAvailable()
 * read bannerView, which nothing in this class assigns.
 */
package com.fyber.offerwall

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.ads.PMNAd

internal class AdColonyCachedBannerAd(val zoneId: String, val screenUtils: ScreenUtils, val adDisplay: AdDisplay) : CachedAd {
    var bannerView: AdColonyAdView? = null
    var pmnAd: PMNAd? = null

    /**
     * The secondary constructor builds its own AdDisplay through AdDisplayFactory, so callers
     * supply only the zone and the screen helper.
     */
    constructor(zoneId: String, screenUtils: ScreenUtils) : this(zoneId, screenUtils, AdDisplayFactory.createDisplay("newBuilder().build()"))

    fun load(fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("AdColonyCachedBannerAd - load() called for zon id = $zoneId")

        val bannerRequestListener = AdColonyBannerRequestListener(fetchResult, this)
        // Tablets get LEADERBOARD and every other device gets BANNER; loadPmn repeats the same
        // choice.
        val size = if (screenUtils.isTablet) AdColonyAdSize.LEADERBOARD else AdColonyAdSize.BANNER
        AdColony.requestAdView(zoneId, bannerRequestListener, size, AdColonyAdOptions())
    }

    fun loadPmn(pmnAd: PMNAd, fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("AdColonyCachedBannerAd - loadPmn() called for zone id $zoneId and PMN = $pmnAd")

        // Stored before the request, so this instance already holds the PMN ad when the listener
        // is handed it.
        this.pmnAd = pmnAd
        val bannerRequestListener = AdColonyBannerRequestListener(fetchResult, this)
        val size = if (screenUtils.isTablet) AdColonyAdSize.LEADERBOARD else AdColonyAdSize.BANNER
        val options = AdColonyAdOptions()
        // The PMN markup travels as the "adm" option, while load() sends default options without
        // it.
        options.setOption("adm", pmnAd.markup)
        AdColony.requestAdView(zoneId, bannerRequestListener, size, options)
    }

    override fun isAvailable(): Boolean {
        return bannerView != null
    }

    override fun show(): AdDisplay {
        Logger.debug("AdColonyCachedBannerAd - show() called")

        // Read once into a local, so the null check and the display use the same value.
        val bannerView = this.bannerView
        // Either branch returns the same adDisplay; its event stream carries either a banner
        // display or NOT_READY.
        if (bannerView != null) {
            val bannerDisplay = AdColonyBannerDisplay(bannerView, screenUtils)
            this.adDisplay.displayEventStream.sendEvent(DisplayResult(bannerDisplay))
        } else {
            this.adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }

        return adDisplay
    }

}
