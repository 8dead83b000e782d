/*
 * Wraps a Meta InterstitialAd as a cached ad whose availability follows the SDK's loaded flag;
 * show() plays the ad only when it is loaded.
 */
package com.fyber.offerwall

import com.facebook.ads.InterstitialAd
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger

class MetaCachedInterstitialAd(
    val interstitialAd: InterstitialAd,
    val adDisplay: AdDisplay
) : BaseCachedAd() {

    override fun isAvailable() = interstitialAd.isAdLoaded

    override fun show(): AdDisplay {
        Logger.debug("MetaCachedInterstitialAd - show() called")

        // An unloaded ad emits NOT_READY on the display stream; the same AdDisplay is returned
        // either way.
        if (!interstitialAd.isAdLoaded) {
            adDisplay.displayEventStream.sendEvent(
                DisplayResult.NOT_READY
            )
        } else {
            // If the Ad is already loaded, show it.
            interstitialAd.show()
        }
        return adDisplay
    }
}
