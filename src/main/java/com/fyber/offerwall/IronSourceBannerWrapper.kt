/*
 * Wraps an ironSource demand-only banner layout for the mediation banner layer. It sizes the
 * banner in pixels and tears it down through the instance id.
 */
package com.fyber.offerwall

import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.common.banner.BannerWrapper
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout

/** A loaded ironSource demand-only banner (its layout) of [instance], sized in pixels from its size in dp. */
internal class IronSourceBannerWrapper(
    private val bannerLayout: ISDemandOnlyBannerLayout,
    private val instance: String
) : BannerWrapper {
    private val density = bannerLayout.resources.displayMetrics.density

    override fun getRealBannerView(): View = bannerLayout

    /**
     * Width and height are dp times density, rounded: a 320 x 50 dp banner at density 3 is 960 x
     * 150 px.
     */
    override fun getAdWidth(): Int = Math.round(bannerLayout.size.width * density)

    override fun getAdHeight(): Int = Math.round(bannerLayout.size.height * density)

    override fun isUsingFullWidth(): Boolean = false

    /**
     * Available only while the layout holds a banner view.
     */
    override fun isViewAvailable(): Boolean = bannerLayout.bannerView != null

    override fun canRefresh(): Boolean = true

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}

    /**
     * Detaches the layout from its parent, if it has one, before ironSource destroys that
     * instance's banner. The force flag is ignored and true is always returned.
     */
    override fun destroyBanner(force: Boolean): Boolean {
        (bannerLayout.parent as? ViewGroup)?.removeView(bannerLayout)
        IronSource.destroyISDemandOnlyBanner(instance)
        return true
    }
}
