/*
 * Bridges InMobi interstitial callbacks into the mediation layer for one ad. Load callbacks
 * complete the shared fetchResult future, with either the wrapping InMobiInterstitialAd or a
 * mapped failure. Display-time callbacks write to the ad's adDisplay instead, each event to its
 * own stream or listener, so load and display signals stay independent.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener

internal class InMobiInterstitialListener(
    private val interstitialAd: InMobiInterstitialAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : InterstitialAdEventListener() {

    override fun onAdClicked(
        inMobiInterstitial: InMobiInterstitial,
        map: MutableMap<Any, Any>
    ) {
        Logger.debug("${interstitialAd.description} - onClick() triggered")
        interstitialAd.adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onAdDismissed(inMobiInterstitial: InMobiInterstitial) {
        Logger.debug("${interstitialAd.description} - onClose() triggered")
        interstitialAd.adDisplay.closeListener.set(true)
    }

    override fun onAdDisplayFailed(inMobiInterstitial: InMobiInterstitial) {
        Logger.debug(
            "${interstitialAd.description} - onShowError() triggered."
        )

        // A display failure always becomes an INTERNAL_ERROR result with RequestFailure.INTERNAL;
        // the interstitial argument is not read.
        interstitialAd.adDisplay.displayEventStream.sendEvent(
            DisplayResult(
                DisplayResult.Error(
                    DisplayResult.ErrorType.INTERNAL_ERROR,
                    "Ad Failed to Show",
                    RequestFailure.INTERNAL
                )
            )
        )
    }

    override fun onAdDisplayed(inMobiInterstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
        Logger.debug("${interstitialAd.description} - onImpression() triggered")
        interstitialAd.adDisplay.displayEventStream.sendEvent(
            DisplayResult.SUCCESS
        )
    }

    /**
     * Billable impressions are kept apart from onAdDisplayed, which only sends display success;
     * this sets the billable listener and logs nothing.
     */
    override fun onAdImpression(inMobiInterstitial: InMobiInterstitial) {
        interstitialAd.adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdLoadFailed(
        inMobiInterstitial: InMobiInterstitial,
        inMobiAdRequestStatus: InMobiAdRequestStatus
    ) {
        Logger.debug(
            "${interstitialAd.description} - onFetchError() triggered - ${inMobiAdRequestStatus.statusCode} - ${inMobiAdRequestStatus.message}."
        )

        // toFetchFailure turns the request status into the failure that completes the future; code
        // and message are only logged.
        fetchResult.set(
            DisplayableFetchResult(
                InMobiConstants.toFetchFailure(inMobiAdRequestStatus)
            )
        )
    }

    override fun onAdLoadSucceeded(
        inMobiInterstitial: InMobiInterstitial,
        adMetaInfo: AdMetaInfo
    ) {
        Logger.debug("${interstitialAd.description} - onLoad() triggered")

        // The future carries the wrapper itself, so later display goes through the same
        // InMobiInterstitialAd.
        fetchResult.set(DisplayableFetchResult(interstitialAd))
    }
}
