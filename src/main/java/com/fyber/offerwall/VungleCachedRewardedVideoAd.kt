/*
 * Holds one Vungle rewarded placement, plus bid markup when it was fetched programmatically. load
 * or loadPmn asks Vungle to fetch the ad with a VungleRewardedFetchCallback that fills the fetch
 * future. isAvailable and show switch to Vungle's markup-aware calls whenever markup is stored.
 * show reports NOT_READY through adDisplay if Vungle cannot play the ad, and otherwise plays it
 * with a VungleRewardedCallback. onClick forwards clicks to the same adDisplay.
 */
package com.fyber.offerwall

import com.fyber.fairbid.adtransparency.interceptors.MetadataProvider
import com.fyber.fairbid.adtransparency.interceptors.vungle.VungleInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.ads.PMNAd
import com.vungle.warren.AdConfig
import com.vungle.warren.Vungle

class VungleCachedRewardedVideoAd(
    val instanceId: String,
    val globalConfig: AdConfig,
    metadataProvider: VungleInterceptor,
    override val adDisplay: AdDisplay
) : CachedAdBase<String>(), MetadataReportingRewardedAd {

    /**
     * Exposed as a plain Java field. It stays null on the load() path, so the placement-only
     * Vungle calls are used.
     */
    @JvmField
    var adMarkup: String? = null

    /**
     * Kept under the broader MetadataProvider type.
     */
    val metadataProvider: MetadataProvider = metadataProvider

    fun load(fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("VungleCachedRewardedVideoAd - load() called")
        Vungle.loadAd(instanceId, globalConfig, VungleRewardedFetchCallback(this, fetchResult))
    }

    /** Loads the winning bid's markup, which [isAvailable] and [show] then use. */
    fun loadPmn(pmnAd: PMNAd, fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("VungleCachedRewardedVideoAd - loadPmn() called. PMN = $pmnAd")
        adMarkup = pmnAd.markup
        Vungle.loadAd(instanceId, adMarkup, globalConfig, VungleRewardedFetchCallback(this, fetchResult))
    }

    override fun isAvailable(): Boolean {
        // With markup, availability is checked for that markup; without it, by placement alone.
        return adMarkup?.let {
            Vungle.canPlayAd(instanceId, it)
        } ?: Vungle.canPlayAd(instanceId)
    }

    override fun show(): AdDisplay {
        Logger.debug("VungleCachedRewardedVideoAd - show() called")
        adDisplay.apply {
            // An unavailable ad gets NOT_READY and is not played. The same adDisplay is returned
            // either way, so callers watch its event streams for the outcome.
            if (!isAvailable()) {
                displayEventStream.sendEvent(DisplayResult.NOT_READY)
            } else {
                val playListener = VungleRewardedCallback(this@VungleCachedRewardedVideoAd)
                adMarkup?.let {
                    // Markup chooses the markup overload of playAd; otherwise the ad plays by
                    // placement ID.
                    Vungle.playAd(instanceId, it, globalConfig, playListener)
                } ?: Vungle.playAd(instanceId, globalConfig, playListener)
            }
        }

        return adDisplay
    }

    override fun onClick() {
        Logger.debug("VungleCachedRewardedVideoAd - onClick() triggered")
        adDisplay.clickEventStream.sendEvent(true)
    }
}
