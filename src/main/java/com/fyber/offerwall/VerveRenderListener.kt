/*
 * Relays a HyBid banner view's events to a VerveCachedBannerAd: a load hands over the view given
 * to setAdView, a failure is turned into a FailedFetchResult, a click calls onClick, and an
 * impression is only logged.
 */
package com.fyber.offerwall

import com.fyber.fairbid.internal.Logger
import net.pubnative.lite.sdk.views.HyBidAdView

/** HyBid's events for [bannerAd]'s view: loaded, failed (as [errorMapper] tells it), impression, click. */
internal class VerveRenderListener(
    private val bannerAd: VerveCachedBannerAd,
    private val errorMapper: VerveErrorMapper
) : HyBidAdView.Listener {
    private var adView: HyBidAdView? = null

    fun setAdView(adView: HyBidAdView) {
        this.adView = adView
    }

    override fun onAdLoaded() {
        Logger.debug("VerveCachedBannerAd - onLoad() triggered")
        // If setAdView was not called before HyBid reports the load, the load is dropped and
        // bannerAd is not told.
        adView?.let(bannerAd::onLoaded)
    }

    override fun onAdLoadFailed(error: Throwable?) {
        Logger.debug("VerveCachedBannerAd - onFetchError() triggered - ${error?.message}")
        bannerAd.onFetchFailed(FailedFetchResult(errorMapper.toFetchFailure(error)))
    }

    override fun onAdImpression() = Logger.debug("VerveCachedBannerAd - onImpression() triggered")

    override fun onAdClick() = bannerAd.onClick()
}
