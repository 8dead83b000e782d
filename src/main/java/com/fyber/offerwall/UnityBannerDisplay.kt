/*
 * Adapts a loaded UnityAds BannerView to the BannerWrapper used to place banners: the view is
 * handed out as it is, its dp size becomes pixels through ScreenUtils, and destroying forwards to
 * the view.
 */
package com.fyber.offerwall

import android.view.View
import com.fyber.fairbid.common.banner.BannerWrapper
import com.unity3d.services.banners.BannerView

/** A loaded UnityAds banner, sized in pixels from its size in dp. */
internal class UnityBannerDisplay(
    private val bannerView: BannerView,
    private val screenUtils: ScreenUtils
) : BannerWrapper {
    override fun getRealBannerView(): View = bannerView

    override fun getAdWidth(): Int = screenUtils.dpToPx(bannerView.size.width)

    override fun getAdHeight(): Int = screenUtils.dpToPx(bannerView.size.height)

    override fun isUsingFullWidth(): Boolean = false

    override fun isViewAvailable(): Boolean = true

    override fun canRefresh(): Boolean = true

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}

    /**
     * Always reports success, whatever force is.
     */
    override fun destroyBanner(force: Boolean): Boolean {
        bannerView.destroy()
        return true
    }
}
