/*
 * Bridges Amazon interstitial listener callbacks to a fullscreen adapter: load, failure, click,
 * impression and close each call the matching adapter method, while open and left-application do
 * nothing.
 */
package com.fyber.offerwall

import android.view.View
import com.amazon.device.ads.DTBAdInterstitialListener

internal abstract class AdapterBase<AdAdapter : AmazonFullscreenAdapter>(
    val adAdapter: AdAdapter
) : DTBAdInterstitialListener {

    /**
     * Every override is final, so subclasses cannot change this mapping.
     */
    final override fun onAdLoaded(view: View) {
        adAdapter.onLoad(Unit)
    }

    final override fun onAdFailed(view: View) {
        adAdapter.onLoadError(Unit)
    }

    final override fun onAdClicked(view: View) {
        adAdapter.onClick()
    }

    final override fun onImpressionFired(view: View) {
        adAdapter.onImpression()
    }

    final override fun onAdClosed(view: View) {
        adAdapter.onClose()
    }

    final override fun onAdOpen(view: View) {}
    final override fun onAdLeftApplication(view: View) {}
}
