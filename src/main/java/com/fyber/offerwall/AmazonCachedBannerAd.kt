/*
 * Shows an already loaded Amazon banner view by sending a display result on the AdDisplay given at
 * construction. The price and view go to the AmazonCachedAd base, and width and height only size
 * the banner display.
 */
package com.fyber.offerwall

import com.amazon.device.ads.DTBAdView
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger

/**
 * Class wrapping Amazon's DTBAdView
 */
class AmazonCachedBannerAd(
    price: Double,
    dtbAdView: DTBAdView,
    private val width: Int,
    private val height: Int,
    private val screenUtils: ScreenUtils,
    private val adDisplay: AdDisplay
) : AmazonCachedAd<DTBAdView>(price, dtbAdView) {

    override fun show(): AdDisplay {
        Logger.debug("AmazonCachedBannerAd - show() called")
        // With a view present the result wraps it at the stored size; with none, an internal-error
        // result is sent, and the same adDisplay is returned either way.
        ad?.let {
            val amazonBannerDisplay = AmazonBannerDisplay(it, width, height, screenUtils)
            val displayResult = DisplayResult(amazonBannerDisplay)
            adDisplay.displayEventStream.sendEvent(displayResult)
        } ?: kotlin.run {
            adDisplay.displayEventStream.sendEvent(
                DisplayResult(
                    DisplayResult.Error(
                        DisplayResult.ErrorType.INTERNAL_ERROR,
                        "There's no banner to be shown",
                        RequestFailure.INTERNAL
                    )
                )
            )
        }
        return adDisplay
    }
}
