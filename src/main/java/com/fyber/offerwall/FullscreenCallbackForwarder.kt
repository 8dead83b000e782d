/*
 * Relays each full-screen content callback of a Google Mobile Ads interstitial to the matching
 * method of the cached ad's event handler, one call per callback, and keeps no state of its own.
 */
package com.fyber.offerwall

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd

internal class FullscreenCallbackForwarder(val cachedAd: CachedAdEventHandler<InterstitialAd>) : FullScreenContentCallback() {
    override fun onAdClicked() {
        cachedAd.onClick()
    }

    override fun onAdDismissedFullScreenContent() {
        cachedAd.onClose()
    }

    /**
     * The SDK's AdError object is handed on as is, so the handler gets its code and message.
     */
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        cachedAd.onShowError(adError)
    }

    override fun onAdImpression() {
        cachedAd.onImpression()
    }

    override fun onAdShowedFullScreenContent() {
        cachedAd.onShow()
    }
}
