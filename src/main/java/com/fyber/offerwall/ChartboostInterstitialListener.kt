/*
 * Turns Chartboost interstitial callbacks into calls on one cached interstitial ad. Load and show
 * callbacks go to an error path or a success path, depending on whether an error object is
 * present. Chartboost errors are mapped to the SDK's own error types before they are handed on.
 * The show-request and impression-recorded callbacks do nothing, so the impression is reported
 * from onAdShown instead.
 */
package com.fyber.offerwall

import com.chartboost.sdk.ads.Interstitial
import com.chartboost.sdk.callbacks.InterstitialCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.DismissEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent

internal class ChartboostInterstitialListener(
    private val cachedAd: ChartboostInterstitialCachedAd
) : InterstitialCallback {

    override fun onAdRequestedToShow(showEvent: ShowEvent) {}

    override fun onImpressionRecorded(impressionEvent: ImpressionEvent) {}

    override fun onAdDismiss(dismissEvent: DismissEvent) {
        cachedAd.onClose()
    }

    /**
     * A non-null cacheError means the load failed; otherwise the loaded ad is cast to Interstitial
     * and passed to onLoad.
     */
    override fun onAdLoaded(cacheEvent: CacheEvent, cacheError: CacheError?) {
        if (cacheError != null) {
            cachedAd.onLoadError(ChartboostErrorMapper.fromCacheError(cacheError))
        } else {
            cachedAd.onLoad(cacheEvent.ad as Interstitial)
        }
    }

    /**
     * A successful show counts as the impression; a show error is wrapped in a DisplayErrorResult.
     */
    override fun onAdShown(showEvent: ShowEvent, showError: ShowError?) {
        if (showError != null) {
            cachedAd.onShowError(DisplayErrorResult(ChartboostErrorMapper.fromShowError(showError)))
        } else {
            cachedAd.onImpression()
        }
    }

    /**
     * The click is reported whether or not a click error comes with it.
     */
    override fun onAdClicked(clickEvent: ClickEvent, clickError: ClickError?) {
        cachedAd.onClick()
    }
}
