/*
 * Wraps one Vungle interstitial placement, loading it either plainly or with the winning bid's
 * markup and then showing it. The markup stored by loadPmn decides which Vungle overload
 * isAvailable and show call, keeping readiness and playback on the same variant as the load. Load
 * and play outcomes go to the Vungle callback objects, clicks and not-ready results go to
 * adDisplay's event streams, and show returns that same adDisplay.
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

class VungleCachedInterstitialAd(
    val instanceId: String,
    val adConfig: AdConfig,
    metadataProvider: VungleInterceptor,
    val adDisplay: AdDisplay
) : CachedAdBase<String>() {

    /**
     * Exposes the Vungle interceptor through the general MetadataProvider type.
     */
    val metadataProvider: MetadataProvider = metadataProvider

    /**
     * Null until loadPmn runs; while null, availability and playback use the placement-only Vungle
     * calls.
     */
    var adMarkup: String? = null

    fun load(fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("VungleCachedInterstitialAd - load() called")
        Vungle.loadAd(instanceId, adConfig, VungleInterstitialLoadCallback(this, fetchResult))
    }

    /** Loads the winning bid's markup, which [isAvailable] and [show] then use. */
    fun loadPmn(pmnAd: PMNAd, fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("VungleCachedInterstitialAd - loadPmn() called. PMN = $pmnAd")
        // Stored before loading so later isAvailable and show target the same markup.
        adMarkup = pmnAd.markup
        Vungle.loadAd(instanceId, adMarkup, adConfig, VungleInterstitialLoadCallback(this, fetchResult))
    }

    override fun onClick() {
        Logger.debug("VungleCachedInterstitialAd - onClick() triggered")
        adDisplay.clickEventStream.sendEvent(true)
    }

    /**
     * With markup the check is for that markup's ad; without it, for the placement alone.
     */
    override fun isAvailable(): Boolean {
        return adMarkup?.let {
            Vungle.canPlayAd(instanceId, it)
        } ?: Vungle.canPlayAd(instanceId)
    }

    override fun show(): AdDisplay =
        adDisplay.apply {
            Logger.debug("VungleCachedInterstitialAd - show() called")
            // When nothing can play, NOT_READY goes to the display stream and no playback starts.
            if (!isAvailable()) {
                displayEventStream.sendEvent(DisplayResult.NOT_READY)
            } else {
                adMarkup?.let {
                    Vungle.playAd(instanceId, it, adConfig, VunglePlayAdCallback(this@VungleCachedInterstitialAd))
                } ?: Vungle.playAd(
                    instanceId,
                    adConfig,
                    VunglePlayAdCallback(this@VungleCachedInterstitialAd)
                )
            }
        }
}
