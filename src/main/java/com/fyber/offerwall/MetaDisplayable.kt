package com.fyber.offerwall

import android.view.View
import com.facebook.ads.AdView
import com.fyber.fairbid.common.banner.BannerWrapper

/** A loaded Meta banner as the SDK places it, sized in pixels from its Meta size in dp. */
internal class MetaDisplayable(private val adView: AdView) : BannerWrapper {
    /**
     * Density is read once, when the wrapper is built, and reused for both dimensions.
     */
    private val density = adView.resources.displayMetrics.density

    override fun getRealBannerView(): View = adView

    /**
     * Meta sizes are in dp, so they are scaled by density and rounded. For example, 320 dp at
     * density 2.75 gives 880 px.
     */
    override fun getAdWidth(): Int = Math.round(adView.adSize.width * density)

    override fun getAdHeight(): Int = Math.round(adView.adSize.height * density)

    override fun isUsingFullWidth(): Boolean = false

    override fun isViewAvailable(): Boolean = true

    override fun canRefresh(): Boolean = true

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}

    /**
     * The force flag is not consulted, and the result is always true.
     */
    override fun destroyBanner(force: Boolean): Boolean {
        adView.destroy()
        return true
    }
}
