/*
 * Ogury banner ad whose view is created on first use and handed to the display as a banner
 * wrapper.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ContextReference
import com.ogury.ed.OguryBannerAdView

class OguryBannerAd(adUnitId: String, contextReference: ContextReference,
    adDisplay: AdDisplay): OguryCachedAd(adUnitId, contextReference, adDisplay) {

    /**
     * Created when the fetch loads it; every show displays this loaded view.
     */
    val oguryBannerView = lazy {
        OguryBannerAdView(contextReference.applicationContext)
    }

    override fun show(): AdDisplay {
        // Each show sends a new wrapper, but the view inside it is always the same lazily created
        // one.
        adDisplay.displayEventStream.sendEvent(
            DisplayResult(
                OguryBannerWrapper(oguryBannerView.value))
        )
        return adDisplay
    }

    /**
     * Always reports available, so show never sends a not-ready result.
     */
    override fun isAvailable(): Boolean = true
}
