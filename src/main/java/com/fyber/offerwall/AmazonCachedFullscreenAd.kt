/*
 * Shows an Amazon interstitial held by the cached ad and reports problems through the AdDisplay
 * that show() returns. The ad is shown on the UI thread of the current foreground activity. With
 * no activity, an internal-error display result is sent instead. If the ad is null when the UI
 * task runs, NOT_READY is sent.
 */
package com.fyber.offerwall

import com.amazon.device.ads.DTBAdInterstitial
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger

internal class AmazonCachedFullscreenAd(
    private val tag: String,
    price: Double,
    dtbAd: DTBAdInterstitial,
    private val contextReference: ContextReference,
    private val adDisplay: AdDisplay,
) : AmazonCachedAd<DTBAdInterstitial>(price, dtbAd) {

    override fun show(): AdDisplay {
        Logger.debug("$tag - show() triggered")
        val activity = contextReference.foregroundActivity
        if (activity != null) {
            // The block may run after show() has returned, so callers should follow the returned
            // AdDisplay's events rather than the return itself.
            activity.runOnUiThread {
                // Copying ad into a local makes the null check and the show() call use the same
                // value.
                val ad = ad
                if (ad != null) {
                    ad.show()
                } else {
                    // no ad to show
                    adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
                }
            }
        } else {
            adDisplay.displayEventStream.sendEvent(
                    DisplayResult(
                            DisplayResult.Error(
                                    DisplayResult.ErrorType.INTERNAL_ERROR,
                                    "There's no activity to show the ad",
                                    RequestFailure.INTERNAL
                            )
                    )
            )
        }
        return adDisplay
    }
}
