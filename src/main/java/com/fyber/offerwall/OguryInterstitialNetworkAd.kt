/*
 * Wraps an Ogury interstitial in the cached-ad contract. The SDK object is built from the
 * application context, availability reads its loaded flag, and showing returns adDisplay.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ContextReference
import com.ogury.ed.OguryInterstitialAd

internal class OguryInterstitialNetworkAd(
    adUnitId: String,
    contextReference: ContextReference,
    adDisplay: AdDisplay
) : OguryCachedAd(adUnitId, contextReference, adDisplay) {
    /**
     * Not constructed until isAvailable or show first reads it.
     */
    val ogury = lazy {
        OguryInterstitialAd(contextReference.applicationContext, adUnitId)
    }

    override fun isAvailable(): Boolean = ogury.value.isLoaded

    override fun show(): AdDisplay = adDisplay.apply {
        ogury.value.show()
    }
}
