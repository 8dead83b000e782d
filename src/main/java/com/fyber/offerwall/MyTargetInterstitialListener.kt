/*
 * Bridges myTarget interstitial callbacks into the mediation layer. Load and no-ad outcomes
 * complete the shared fetchResult future, while display, click and dismiss events go to the
 * wrapped ad's adDisplay streams. The underlying InterstitialAd is destroyed both on dismiss and
 * on no-ad.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.my.target.ads.InterstitialAd

internal class MyTargetInterstitialListener(
    val interstitialAd: MyTargetCachedInterstitialAd,
    val fetchResult: SettableFuture<DisplayableFetchResult>
) : InterstitialAd.InterstitialAdListener {
    override fun onLoad(ad: InterstitialAd) {
        Logger.debug("MyTargetCachedInterstitialAd - onLoad() triggered")
        // The future is completed with the wrapper itself, so the fetcher gets an object it can
        // later show.
        fetchResult.set(DisplayableFetchResult(interstitialAd))
    }

    override fun onDismiss(ad: InterstitialAd) {
        Logger.debug("MyTargetCachedInterstitialAd - onClose() triggered")
        // The native ad is released before the close is reported on closeListener.
        interstitialAd.interstitialAd.destroy()
        interstitialAd.adDisplay.closeListener.set(true)
    }

    /**
     * Video completion is deliberately ignored, so nothing is reported for it.
     */
    override fun onVideoCompleted(ad: InterstitialAd) {}

    override fun onClick(ad: InterstitialAd) {
        Logger.debug("MyTargetCachedInterstitialAd - onClick() triggered")
        interstitialAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onDisplay(ad: InterstitialAd) {
        Logger.debug("MyTargetCachedInterstitialAd - onImpression() triggered")
        interstitialAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    public override fun onNoAd(reason: String, ad: InterstitialAd) {
        Logger.debug("MyTargetCachedInterstitialAd - onError() triggered - $reason.")
        interstitialAd.interstitialAd.destroy()
        // Every no-ad callback is reported as NO_FILL, and myTarget's reason string is kept as the
        // failure message.
        fetchResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.NO_FILL, reason)))
    }
}
