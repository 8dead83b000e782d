/*
 * Configures the shared Unity Ads fullscreen cached ad for interstitials: it reports the
 * INTERSTITIAL ad type, gives a no-op show completion callback and supplies its own log tag.
 */
package com.fyber.offerwall

import com.fyber.fairbid.adtransparency.interceptors.unityads.UnityAdsInterceptor
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ContextReference
import com.unity3d.ads.UnityAds

/**
 * Passes every constructor argument unchanged to UnityAdsFullscreenCachedAd; only the overrides
 * below differ.
 */
internal class UnityInterstitialCachedAd(
    metadataProvider: UnityAdsInterceptor,
    adDisplay: AdDisplay,
    contextReference: ContextReference,
    placementId: String
) : UnityAdsFullscreenCachedAd(metadataProvider, adDisplay, contextReference, placementId) {

    override val adType = Constants.AdType.INTERSTITIAL

    // Interstitials ignore the show completion state
    override fun getShowCompletionCallback(): (UnityAds.UnityAdsShowCompletionState) -> Unit =
        { }

    override fun getLogTag() = "UnityAdsInterstitialCachedAd"
}
