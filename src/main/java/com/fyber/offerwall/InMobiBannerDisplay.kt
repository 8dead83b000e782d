/*
 * Wraps an InMobi banner and the frame holding it for the mediation banner layer. The frame is the
 * view handed out, while width and height come from the banner's own layout params.
 */
package com.fyber.offerwall

import android.view.View
import android.widget.FrameLayout
import com.fyber.fairbid.common.banner.BannerWrapper
import com.inmobi.ads.InMobiBanner

/** A loaded InMobi banner in its frame, at the size the frame gave it (pixels). */
internal class InMobiBannerDisplay(
    private val banner: InMobiBanner,
    private val bannerFrame: FrameLayout
) : BannerWrapper {
    override fun getRealBannerView(): View = bannerFrame

    override fun getAdWidth(): Int = banner.layoutParams.width

    override fun getAdHeight(): Int = banner.layoutParams.height

    override fun isUsingFullWidth(): Boolean = false

    override fun isViewAvailable(): Boolean = true

    override fun canRefresh(): Boolean = true

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}

    /**
     * Destroys the banner first, then empties the frame. The force flag is ignored and true is
     * always returned.
     */
    override fun destroyBanner(force: Boolean): Boolean {
        banner.destroy()
        bannerFrame.removeAllViews()
        return true
    }
}
