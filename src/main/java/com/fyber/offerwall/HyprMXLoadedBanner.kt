/*
 * Wraps a loaded HyprMX banner view for the mediation banner layer, reporting its size in pixels
 * and detaching its listener when destroyed.
 */
package com.fyber.offerwall

import android.view.View
import com.fyber.fairbid.common.banner.BannerWrapper
import com.hyprmx.android.sdk.banner.HyprMXBannerView

/** A loaded HyprMX banner, sized in pixels from its size in dp. */
internal class HyprMXLoadedBanner(private val bannerView: HyprMXBannerView) : BannerWrapper {
    private val density = bannerView.resources.displayMetrics.density

    override fun getRealBannerView(): View = bannerView

    /**
     * Pixels are dp times density, rounded: a 320 dp wide banner at density 2.75 gives 880 px.
     */
    override fun getAdWidth(): Int = Math.round(bannerView.adSize.width * density)

    override fun getAdHeight(): Int = Math.round(bannerView.adSize.height * density)

    override fun isUsingFullWidth(): Boolean = false

    override fun isViewAvailable(): Boolean = true

    override fun canRefresh(): Boolean = true

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}

    /**
     * Only the listener is cleared. The force flag is ignored and the result is always true.
     */
    override fun destroyBanner(force: Boolean): Boolean {
        bannerView.setListener(null)
        return true
    }
}
