/*
 * Forwards Pangle banner callbacks to the wrapper: clicks call onClick, a shown ad sets the
 * billable impression flag to true, and dismissal does nothing.
 */
package com.fyber.offerwall

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener

internal class PangleBannerAdListener(private val pangleBannerAdapter: PangleBannerAdWrapper) :
    PAGBannerAdInteractionListener {

    override fun onAdClicked() {
        pangleBannerAdapter.onClick()
    }

    override fun onAdShowed() {
        pangleBannerAdapter.adDisplay.billableImpressionListener.set(true)
    }

    override fun onAdDismissed() = Unit

}
