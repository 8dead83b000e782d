/*
 * Adapts a Google Mobile Ads AdView to the BannerWrapper interface. Width and height are in pixels
 * from the view's AdSize, with WRAP_CONTENT used when no size is set.
 */
package com.fyber.offerwall

import android.view.View
import android.widget.FrameLayout
import com.fyber.fairbid.common.banner.BannerWrapper
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

class AdViewDisplay(val adView: AdView) : BannerWrapper {
    override fun canRefresh(): Boolean = true

    /**
     * Size changes are never reported, and the listener is dropped.
     */
    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}

    /**
     * Destroys the view whatever force is and always reports success.
     */
    override fun destroyBanner(force: Boolean): Boolean {
        adView.destroy()
        return true
    }

    override fun getAdHeight(): Int = adView.adSize?.getHeightInPixels(adView.context) ?: FrameLayout.LayoutParams.WRAP_CONTENT

    override fun getAdWidth(): Int = adView.adSize?.getWidthInPixels(adView.context) ?: FrameLayout.LayoutParams.WRAP_CONTENT

    override fun getRealBannerView(): View = adView

    override fun isUsingFullWidth(): Boolean = adView.adSize?.isFullWidth ?: false

    override fun isViewAvailable(): Boolean = (adView != null)

}
