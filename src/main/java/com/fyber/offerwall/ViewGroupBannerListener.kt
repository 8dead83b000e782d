/*
 * Places banners in a caller-supplied container. Attach adds the banner filling the container,
 * centred horizontally; hide detaches it from whatever parent holds it; show does nothing.
 */
package com.fyber.offerwall

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout
import com.fyber.fairbid.ads.banner.internal.BannerView

class ViewGroupBannerListener(private val userView: ViewGroup) : BannerLifecycleListener {
    override fun attachBanner(bannerView: BannerView, activity: Activity) {
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        }
        // Android's addView throws if the banner already has a parent, so it must be detached
        // first.
        userView.addView(bannerView, layoutParams)
    }

    /**
     * Nothing happens if the banner has no parent or its parent is not a ViewManager.
     */
    override fun hideBanner(bannerView: BannerView) {
        (bannerView.parent as? ViewManager)?.removeView(bannerView)
    }

    override fun showBanner(bannerView: BannerView) {
        // Nothing to do for a user-provided container
    }
}
