/*
 * Serves the banner view the adapter built and loaded. Its size comes from the view's layout
 * params, and whether it can be shown follows the hosting activity. The context reference is
 * accepted but not kept.
 */
package com.fyber.offerwall

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.internal.ContextReference
import com.mbridge.msdk.out.MBBannerView

/** A loaded Mintegral banner, shown in [activity]: the banner view at the size Mintegral gave it. */
class MintegralBannerWrapper(
    private val bannerView: MBBannerView,
    @Suppress("UNUSED_PARAMETER") contextReference: ContextReference,
    private val activity: Activity
) : BannerWrapper {
    override fun getRealBannerView(): View = bannerView

    /**
     * In pixels from the layout params, or WRAP_CONTENT when the view has none yet; the same holds
     * for the height.
     */
    override fun getAdWidth(): Int = bannerView.layoutParams?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT

    override fun getAdHeight(): Int = bannerView.layoutParams?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT

    override fun isUsingFullWidth(): Boolean = false

    /**
     * Once the activity is finishing, the banner is reported as unavailable.
     */
    override fun isViewAvailable(): Boolean = !activity.isFinishing

    override fun canRefresh(): Boolean = true

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) = Unit

    override fun destroyBanner(force: Boolean): Boolean {
        // Reports success whatever force is.
        bannerView.release()
        return true
    }
}
