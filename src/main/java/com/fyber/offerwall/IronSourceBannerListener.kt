package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.logger.IronSourceError

/**
 * ironSource's provided Demand Only Listener.
 * An implementation of [ironSource's own listener][ISDemandOnlyBannerListener]
 *
 * Job: Returns [DisplayableFetchResult] through the provided [fetchResult].
 */
internal class IronSourceBannerListener(
    private val cachedBannerAd: IronSourceCachedBannerAd,
    private val fetchResult: SettableFuture<DisplayableFetchResult>
) : ISDemandOnlyBannerListener {

    /**
     * Called after an ad has been successfully loaded.
     *
     * @param instance the ID of the relevant instance
     */
    override fun onBannerAdLoaded(instance: String) {
        // instance is not checked. This listener is set on one banner's layout, so any load
        // callback is taken as that banner's.
        Logger.debug("IronSourceBannerListener - onBannerAdLoaded")
        Logger.debug("IronSourceCachedBannerAd - onLoad() called")
        // Completes the fetch future with this banner as the displayable result.
        fetchResult.set(DisplayableFetchResult(cachedBannerAd))
    }

    /**
     * Called after an ad failed to load.
     *
     * @param instance the ID of the relevant instance
     * @param ironSourceError - An object which represents the reason of load failure.
     */
    override fun onBannerAdLoadFailed(
        instance: String,
        ironSourceError: IronSourceError
    ) {
        Logger.debug("IronSourceBannerListener - onBannerAdLoadFailed")

        // The error message is kept as the failure detail whatever the code maps to.
        val errorDetail = ironSourceError.errorMessage
        Logger.debug("IronSourceCachedBannerAd - onFetchError() called")
        // The error code alone decides the failure kind. The message is never parsed.
        val requestFailure = toRequestFailure(ironSourceError.errorCode)
        // The failure is delivered through the same future as a successful load, wrapped as a
        // FetchFailure.
        fetchResult.set(
            DisplayableFetchResult(
                FetchFailure(
                    requestFailure, errorDetail
                )
            )
        )
    }

    companion object {
        // Maps ironSource's error codes to request failures (the interstitial and rewarded
        // listeners map theirs here too)
        fun toRequestFailure(errorCode: Int): RequestFailure = when (errorCode) {
            // Codes are grouped by failure kind. For example, 509 becomes NO_FILL and any unlisted
            // code becomes UNKNOWN.
            501, 502, 505 -> RequestFailure.CONFIGURATION_ERROR
            // This is the only code treated as a network error.
            520 -> RequestFailure.NETWORK_ERROR
            524, 526, 527 -> RequestFailure.CONFIGURATION_ERROR
            // This is the only code reported as bad credentials.
            508 -> RequestFailure.BAD_CREDENTIALS
            509 -> RequestFailure.NO_FILL
            // 510 gives UNKNOWN, the same as any unlisted code.
            510 -> RequestFailure.UNKNOWN
            else -> RequestFailure.UNKNOWN
        }
    }

    /**
     * Invoked when the ad was clicked.
     *
     * @param instance the ID of the relevant instance
     */
    override fun onBannerAdClicked(instance: String) {
        Logger.debug("IronSourceBannerListener - onBannerAdClicked")
        Logger.debug("IronSourceCachedBannerAd - onClick() called")
        // Clicks are forwarded to the ad display's click stream so they reach the display's
        // listeners.
        cachedBannerAd.adDisplay.clickEventStream.sendEvent(true)
    }

    /**
     * Invoked when an ad was shown.
     *
     * @param instance the ID of the relevant instance
     */
    override fun onBannerAdShown(instance: String) {
        // A shown banner is only logged. No display or impression event is sent from here.
        Logger.debug("IronSourceBannerListener - OnBannerAdShown")
    }

    /**
     * Called after an ad has been clicked and the user will left the application.
     *
     * @param instance the ID of the relevant instance
     */
    override fun onBannerAdLeftApplication(instance: String) {
        // Leaving the app is only logged and does not reach the ad display.
        Logger.debug("IronSourceBannerListener - onBannerAdLeftApplication")
    }
}
