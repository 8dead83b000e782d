package com.fyber.offerwall

import android.view.View
import com.fyber.fairbid.common.banner.BannerWrapper
import com.my.target.ads.MyTargetView

/** A loaded myTarget banner as the SDK places it, sized in pixels from its myTarget size in dp. */
class MyTargetBannerDisplay(private val bannerView: MyTargetView) : BannerWrapper {
    /**
     * Density is read once, when the wrapper is built.
     */
    private val density = bannerView.resources.displayMetrics.density

    override fun getRealBannerView(): View = bannerView

    /**
     * myTarget sizes are in dp, so they are scaled and rounded. For example, 300x250 dp at density
     * 2 gives 600x500 px.
     */
    override fun getAdWidth(): Int = Math.round(bannerView.adSize.width * density)

    override fun getAdHeight(): Int = Math.round(bannerView.adSize.height * density)

    override fun isUsingFullWidth(): Boolean = false

    override fun isViewAvailable(): Boolean = true

    override fun canRefresh(): Boolean = true

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}

    override fun destroyBanner(force: Boolean): Boolean {
        bannerView.destroy()
        return true
    }
}
