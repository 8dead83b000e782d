/*
 * Lets the shared banner code handle a HyBid ad view with fixed answers: it always can refresh,
 * always has a view, sizes to its content and ignores size change listeners.
 */
package com.fyber.offerwall

import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.common.banner.BannerWrapper
import net.pubnative.lite.sdk.views.HyBidAdView

/**
 * Just a wrapper over [HyBidAdView].
 */
class HyBidBannerWrapper (private val adView: HyBidAdView) : BannerWrapper {

    override fun canRefresh(): Boolean {
        return true
    }

    override fun getAdHeight(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun getAdWidth(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun getRealBannerView(): View {
        return adView
    }

    override fun isUsingFullWidth(): Boolean {
        return false
    }

    override fun isViewAvailable(): Boolean {
        return true
    }

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {
        //no op
    }

    /**
     * Destroys the view whether or not the banner is being refreshed, and always reports success.
     */
    override fun destroyBanner(refreshedAd: Boolean): Boolean {
        adView.destroy()
        return true
    }
}
