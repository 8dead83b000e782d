/*
 * Completes a Pangle banner wrapper's fetch future from the Pangle load callbacks. On success, the
 * wrapper holding the loaded ad becomes the result; on error, the code is mapped to a fetch
 * failure.
 */
package com.fyber.offerwall

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

class PangleBannerLoadListener(val pangleBannerAdapter: PangleBannerAdWrapper) :
    PAGBannerAdLoadListener {

    override fun onAdLoaded(pagBannerAd: PAGBannerAd) {
        // Stored before the future is set, so whoever awaits the result finds the ad already
        // attached to the wrapper.
        pangleBannerAdapter.pangleBannerAd = pagBannerAd
        pangleBannerAdapter.fetchResultFuture.set(DisplayableFetchResult(pangleBannerAdapter))
    }

    override fun onError(code: Int, message: String) {
        val fetchFailure = PangleAdErrorMapper.getFetchFailure(code)
        pangleBannerAdapter.fetchResultFuture.set(DisplayableFetchResult(fetchFailure))
    }

}
