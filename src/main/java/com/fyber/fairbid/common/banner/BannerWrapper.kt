package com.fyber.fairbid.common.banner

import android.view.View

/** A network's loaded banner, as the SDK places and refreshes it. */
interface BannerWrapper {
    /** Told when the network changes the banner's size. */
    interface OnSizeChangeListener {
        fun onSizeChange(requestedWidth: Int, requestedHeight: Int)
    }

    fun getRealBannerView(): View?
    fun getAdWidth(): Int
    fun getAdHeight(): Int
    fun isUsingFullWidth(): Boolean
    fun isViewAvailable(): Boolean
    fun canRefresh(): Boolean
    fun setSizeChangeListener(listener: OnSizeChangeListener?)
    fun destroyBanner(force: Boolean): Boolean
    /**
     * An optional hook with a no-op default, so implementations override it only when they need
     * it.
     */
    fun onBannerAttachedToView() {}
}
