/*
 * Holds one AppLovin interstitial for a mediation fetch. When notifyAdReceived stores the loaded
 * ad, the fetch future completes with this object as its displayable result. show then creates an
 * interstitial bound to the SDK and context, attaches the shared listener for clicks and display,
 * and renders the stored ad. Each show returns the AdDisplay given at construction rather than a
 * new one.
 */
package com.fyber.offerwall

import android.content.Context

import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinSdk
import com.fyber.fairbid.adtransparency.interceptors.MetadataProvider
import com.fyber.fairbid.adtransparency.interceptors.applovin.AppLovinInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class AppLovinCachedAd(
    val instanceId: String,
    val context: Context?,
    val applovinSdk: AppLovinSdk,
    val fetchFuture: SettableFuture<DisplayableFetchResult>,
    metadataProvider: AppLovinInterceptor,
    val adDisplay: AdDisplay
) : CachedAd {

    /**
     * Availability is reported unconditionally, even before notifyAdReceived has stored an ad.
     */
    override fun isAvailable(): Boolean = true

    var ad: AppLovinAd? = null
    val metadataProvider: MetadataProvider
    val listener: CachedAppLovinAdListener

    init {
        this.metadataProvider = metadataProvider
        // The listener is built once per cached ad with this instance and is reused by every
        // interstitial that show creates.
        listener = CachedAppLovinAdListener(this)
    }

    /** The loaded ad: kept for the show, and the fetch succeeds. */
    fun notifyAdReceived(appLovinAd: AppLovinAd) {
        ad = appLovinAd
        fetchFuture.set(DisplayableFetchResult(this))
    }

    override fun show(): AdDisplay {
        val interstitialAd = AppLovinInterstitialAd.create(applovinSdk, context)
        interstitialAd.setAdClickListener(listener)
        interstitialAd.setAdDisplayListener(listener)

        interstitialAd.showAndRender(ad);

        return adDisplay;
    }
}
