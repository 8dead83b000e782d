package com.fyber.offerwall

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class PangleInterstitialListener(
    private val pangleInterstitialAdapter: PangleInterstitialAdapter
) : PAGInterstitialAdLoadListener {
    override fun onAdLoaded(interstitialAd: PAGInterstitialAd) {
        // The loaded ad is stored before the future completes, so consumers of the fetch result
        // find ad already set.
        pangleInterstitialAdapter.ad = interstitialAd
        pangleInterstitialAdapter.fetchResultFuture.set(DisplayableFetchResult(pangleInterstitialAdapter))
    }

    override fun onError(code: Int, message: String) {
        // The raw network code is translated by PangleAdErrorMapper before the adapter reports the
        // failure.
        pangleInterstitialAdapter.onLoadError(PangleAdErrorMapper.getFetchFailure(code))
    }
}
