/*
 * Forwards each full-screen lifecycle event of an Ad Manager interstitial to the wrapped cached-ad
 * handler: clicks, impressions and shows pass straight through, dismissal becomes a close, and a
 * failed show passes its AdError along.
 */
package com.fyber.offerwall

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd

class AdManagerFullScreenCallback(val cachedAd: CachedAdEventHandler<AdManagerInterstitialAd>): FullScreenContentCallback() {

    override fun onAdClicked() {
        cachedAd.onClick()
    }

    override fun onAdDismissedFullScreenContent() {
        cachedAd.onClose()
    }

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
