/*
 * Adapts a Google AdView to the BannerWrapper interface. Width and height come from the view's
 * AdSize, converted to pixels with the view's own context, and full width is read from the same
 * AdSize. Destroying the banner destroys the AdView and reports success, and the AdView itself is
 * handed out as the real banner view.
 */
package com.fyber.offerwall

import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.common.banner.BannerWrapper
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

internal class AdViewDisplayable(private val adView: AdView) : BannerWrapper {

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}

    override fun getAdWidth(): Int {
        val adSize: AdSize? = adView.adSize
        // When the AdView has no size yet, WRAP_CONTENT is returned in place of a pixel width.
        return adSize?.getWidthInPixels(adView.context) ?: ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun getAdHeight(): Int {
        val adSize: AdSize? = adView.adSize
        return adSize?.getHeightInPixels(adView.context) ?: ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun isUsingFullWidth(): Boolean {
        // With no AdSize set, the banner is not treated as full width.
        return adView.adSize?.isFullWidth ?: false
    }

    override fun canRefresh(): Boolean {
        return true
    }

    override fun destroyBanner(allowCaching: Boolean): Boolean {
        adView.destroy()
        return true
    }

    override fun getRealBannerView(): View {
        return adView
    }

    override fun isViewAvailable(): Boolean {
        return adView != null
    }
}
