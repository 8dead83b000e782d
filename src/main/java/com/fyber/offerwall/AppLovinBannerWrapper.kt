/*
 * Wraps a loaded AppLovin banner view; its size is not stored but read by measuring the view.
 */
package com.fyber.offerwall

import android.view.View
import com.applovin.adview.AppLovinAdView
import com.fyber.fairbid.common.banner.BannerWrapper

/** A loaded AppLovin banner, as large as the view measures itself (unconstrained). */
internal class AppLovinBannerWrapper(private val adView: AppLovinAdView) : BannerWrapper {
    override fun getRealBannerView(): View = adView

    /**
     * measure(0, 0) passes UNSPECIFIED specs of size 0, so measuredWidth is the width the view
     * wants; each call measures again.
     */
    override fun getAdWidth(): Int = adView.run { measure(0, 0); measuredWidth }

    override fun getAdHeight(): Int = adView.run { measure(0, 0); measuredHeight }

    override fun isUsingFullWidth(): Boolean = false

    override fun isViewAvailable(): Boolean = true

    override fun canRefresh(): Boolean = true

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}

    override fun destroyBanner(force: Boolean): Boolean = true
}
