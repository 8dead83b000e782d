/*
 * Forwards Pangle interstitial click, dismiss and show callbacks to the adapter's onClick, onClose
 * and onImpression.
 */
package com.fyber.offerwall

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener

class PangleInteractionListener(
    private val pangleInterstitialAdapter: PangleInterstitialAdapter
) : PAGInterstitialAdInteractionListener {

    override fun onAdClicked() = pangleInterstitialAdapter.onClick()
    override fun onAdDismissed() = pangleInterstitialAdapter.onClose()
    override fun onAdShowed() = pangleInterstitialAdapter.onImpression()
}
