/*
 * Bridges Meta interstitial callbacks to one cached interstitial. Load success and error complete
 * the fetch future, while display, click and dismissal events go to the cached ad's AdDisplay.
 * Both the error and the dismissal callbacks call destroy() on the Meta interstitial held by the
 * cached ad.
 */
package com.fyber.offerwall

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAdListener
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class MetaInterstitialAdListener(
    private val interstitialAd: MetaCachedInterstitialAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : InterstitialAdListener {
    override fun onInterstitialDisplayed(ad: Ad) {
        Logger.debug("MetaCachedInterstitialAd - onImpression() triggered")
        // The displayed callback, not the impression-logging one, is what marks a successful
        // display.
        interstitialAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    override fun onLoggingImpression(ad: Ad) {
        // Nothing to do
    }

    override fun onInterstitialDismissed(ad: Ad) {
        Logger.debug("MetaCachedInterstitialAd - onClose() triggered")
        // The Meta ad is destroyed before closeListener is set.
        interstitialAd.interstitialAd.destroy()
        interstitialAd.adDisplay.closeListener.set(true)
    }

    override fun onAdLoaded(ad: Ad) {
        Logger.debug("MetaCachedInterstitialAd - onLoad() triggered")
        // The fetch result carries the cached wrapper, not the Meta Ad passed in.
        fetchResult.set(DisplayableFetchResult(interstitialAd))
    }

    override fun onAdClicked(ad: Ad) {
        Logger.debug("MetaCachedInterstitialAd - onClick() triggered")
        interstitialAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onError(ad: Ad, error: AdError) {
        Logger.debug("MetaCachedInterstitialAd - onError() triggered - ${error.errorCode} - ${error.errorMessage}.")
        // The ad is destroyed first. Then MetaNetworkAdapter maps the Meta error to a
        // RequestFailure, and the error message is kept in the FetchFailure.
        interstitialAd.interstitialAd.destroy()
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    MetaNetworkAdapter.toRequestFailure(error),
                    error.errorMessage
                )
            )
        )
    }
}
