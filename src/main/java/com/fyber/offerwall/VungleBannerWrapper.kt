/*
 * Adapts a VungleBanner to BannerWrapper: the view is the banner itself, and rendering starts when
 * the banner is attached. Destroying always reports success, and size follows WRAP_CONTENT in both
 * directions.
 */
package com.fyber.offerwall

import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.common.banner.BannerWrapper
import com.vungle.warren.VungleBanner

class VungleBannerWrapper(val banner: VungleBanner) : BannerWrapper {

    override fun isViewAvailable(): Boolean {
        // banner is a non-null property, so this always returns true.
        return banner != null
    }

    override fun getRealBannerView(): View {
        return banner
    }

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {
        // size changes are not tracked
    }

    override fun canRefresh(): Boolean {
        return true
    }

    override fun onBannerAttachedToView() {
        banner.renderAd()
    }

    override fun destroyBanner(callDestroy: Boolean): Boolean {
        // callDestroy is ignored, and destroyAd runs on every call.
        banner.destroyAd()
        return true
    }

    override fun getAdHeight(): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    override fun getAdWidth(): Int = ViewGroup.LayoutParams.WRAP_CONTENT

    override fun isUsingFullWidth(): Boolean {
        return false
    }
}
