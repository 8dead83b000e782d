package com.fyber.fairbid.ads.banner.internal

import android.view.Gravity
import android.view.ViewGroup
import com.fyber.fairbid.ads.banner.BannerSize

/**
 * How a banner is shown: its [bannerSize], whether it adapts to the container's width, the
 * [container] to place it in (none: the activity's top or bottom, as [position] says) and its
 * refresh mode.
 */
class InternalBannerOptions {
    var bannerSize: BannerSize = BannerSize.SMART
        private set
    var isAdaptive: Boolean = false
        private set
    var container: ViewGroup? = null
        private set
    /**
     * This holds a Gravity value and defaults to bottom. It is used only when no container is set.
     */
    var position: Int = POSITION_BOTTOM
    /**
     * This is a plain string, compared by content: "auto" and "Auto" differ.
     */
    var refreshMode: String = "auto"

    /**
     * These setters return this for chaining, and they are the only way to change these three
     * fields.
     */
    fun setBannerSize(size: BannerSize): InternalBannerOptions = apply { bannerSize = size }
    fun setAdaptive(adaptive: Boolean): InternalBannerOptions = apply { isAdaptive = adaptive }
    fun setContainer(viewGroup: ViewGroup?): InternalBannerOptions = apply { container = viewGroup }

    /** Same banner asked for, wherever it is placed. */
    fun equalsExceptPositionOrContainer(other: InternalBannerOptions?): Boolean =
        other != null && other.bannerSize == bannerSize && other.isAdaptive == isAdaptive && other.refreshMode == refreshMode

    companion object {
        /**
         * These are Gravity constants, so position can serve directly as a layout gravity.
         */
        const val POSITION_TOP = Gravity.TOP
        const val POSITION_BOTTOM = Gravity.BOTTOM
    }
}
