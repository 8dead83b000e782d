/*
 * Represents one IronSource demand-only interstitial instance, identified by its instance name,
 * whose load and show results arrive through a listener shared across instances. Each load
 * registers this ad and the caller's future with that listener, then asks IronSource to load,
 * either plainly or with programmatic markup, using the current foreground activity. Readiness is
 * asked of IronSource directly each time.
 */
package com.fyber.offerwall

import com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.ads.PMNAd
import com.ironsource.mediationsdk.IronSource

internal class IronSourceCachedInterstitialAd(
    private val instanceName: String,
    private val contextReference: ContextReference,
    private val interstitialListener: IronSourceInterstitialListener,
    val metadataProvider: IronSourceInterceptor,
    val adDisplay: AdDisplay
) : LoadableCachedAd() {
    override fun isAvailable() = IronSource.isISDemandOnlyInterstitialReady(instanceName)

    /** Loads the instance; the shared listener completes [fetchResult]. */
    override fun load(fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("IronSourceCachedInterstitialAd - load() called")
        // Registration comes before the load call, so a callback that fires during or right after
        // the load finds this instance and its future.
        interstitialListener.registerLoadListener(instanceName, this, fetchResult)
        IronSource.loadISDemandOnlyInterstitial(contextReference.foregroundActivity, instanceName)
    }

    /** Loads the instance with the programmatic markup; the shared listener completes [fetchResult]. */
    override fun loadPmn(pmnAd: PMNAd, fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("IronSourceCachedInterstitialAd - loadPmn() called. PMN = $pmnAd")
        interstitialListener.registerLoadListener(instanceName, this, fetchResult)
        IronSource.loadISDemandOnlyInterstitialWithAdm(contextReference.foregroundActivity, instanceName, pmnAd.markup)
    }

    override fun show(): AdDisplay {
        Logger.debug("IronSourceCachedInterstitialAd - show() called")

        // The same adDisplay is returned in both branches, and the caller learns the outcome from
        // its event streams.
        return adDisplay.apply {
            // If IronSource reports the instance as not ready, the display gets NOT_READY and
            // nothing is shown. Otherwise display callbacks are routed to this ad before the show
            // call.
            if (!IronSource.isISDemandOnlyInterstitialReady(instanceName)) {
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
            } else {
                interstitialListener.registerDisplayListeners(instanceName, this@IronSourceCachedInterstitialAd)
                IronSource.showISDemandOnlyInterstitial(instanceName)
            }
        }
    }
}
