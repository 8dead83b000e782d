/*
 * Wraps a loaded APS banner view for the banner code; the dp size given at construction is turned
 * into pixels through ScreenUtils on each size call.
 */
package com.fyber.offerwall

import android.view.View
import com.amazon.device.ads.DTBAdView
import com.fyber.fairbid.common.banner.BannerWrapper

/** A loaded APS banner of [width] x [height] dp. */
internal class AmazonBannerDisplay(
    private val adView: DTBAdView,
    private val width: Int,
    private val height: Int,
    private val screenUtils: ScreenUtils
) : BannerWrapper {
    /**
     * Sets the view's minimum size to the pixel size before handing it out, so a layout cannot
     * shrink it below the banner's size.
     */
    override fun getRealBannerView(): View = adView.apply {
        minimumWidth = getAdWidth()
        minimumHeight = getAdHeight()
    }

    override fun getAdWidth(): Int = screenUtils.dpToPx(width)

    override fun getAdHeight(): Int = screenUtils.dpToPx(height)

    override fun isUsingFullWidth(): Boolean = false

    override fun isViewAvailable(): Boolean = true

    override fun canRefresh(): Boolean = true

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}

    override fun destroyBanner(force: Boolean): Boolean {
        // Destroys the APS view and reports success whatever force is.
        adView.destroy()
        return true
    }
}
