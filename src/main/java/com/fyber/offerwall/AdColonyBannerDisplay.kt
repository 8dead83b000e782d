/*
 * Adapts an AdColonyAdView to the SDK's BannerWrapper: both sizes go through ScreenUtils.dpToPx,
 * the view always reports itself available and refreshable, size-change listeners are ignored and
 * destruction is left to the view.
 */
package com.fyber.offerwall

import android.view.View
import com.adcolony.sdk.AdColonyAdView
import com.fyber.fairbid.common.banner.BannerWrapper

/** A loaded AdColony banner, sized in pixels from its size in dp. */
internal class AdColonyBannerDisplay(
    private val bannerView: AdColonyAdView,
    private val screenUtils: ScreenUtils
) : BannerWrapper {
    override fun getRealBannerView(): View = bannerView

    override fun getAdWidth(): Int = screenUtils.dpToPx(bannerView.adSize.width)

    override fun getAdHeight(): Int = screenUtils.dpToPx(bannerView.adSize.height)

    override fun isUsingFullWidth(): Boolean = false

    override fun isViewAvailable(): Boolean = true

    override fun canRefresh(): Boolean = true

    /**
     * No listener is kept, so size changes of this banner are never reported.
     */
    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}

    /**
     * The force flag is ignored; the result is whatever AdColonyAdView.destroy returns.
     */
    override fun destroyBanner(force: Boolean): Boolean = bannerView.destroy()
}
