/*
 * Holds one Pangle banner for the mediation layer. The loaded PAGBannerAd is stored in
 * pangleBannerAd from outside, show() attaches its interaction listener and reports the outcome on
 * adDisplay, and destroyBanner() releases it. Whether the ad is available, whether its view is
 * available, and the view itself all follow that one field, so after destroyBanner a later show()
 * reports NOT_READY. Sizes are reported in pixels, from the application context's screen density.
 */
package com.fyber.offerwall

import android.view.View
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

/**
 * A Pangle banner ([pangleBannerAd], set by [PangleBannerLoadListener]) and, once shown, the view
 * the SDK places: the 320x50 banner [PangleAdapter] asks for, in pixels.
 */
class PangleBannerAdWrapper(
    val instanceId: String,
    private val contextReference: ContextReference,
    private val bannerFactory: PangleBannerFactory
) : CachedAd, BannerWrapper {
    val fetchResultFuture: SettableFuture<DisplayableFetchResult> = SettableFuture.create()
    /**
     * The same AdDisplay is returned by every show() call, so its display and click streams carry
     * this banner's whole life.
     */
    val adDisplay: AdDisplay = AdDisplay.newBuilder().supportsBillableImpressionCallback(true).build()
    var pangleBannerAd: PAGBannerAd? = null

    fun onClick() {
        // Each click sends true on the click stream; show() only hands this wrapper to the Pangle
        // interaction listener.
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun isAvailable(): Boolean = pangleBannerAd != null

    override fun show(): AdDisplay {
        Logger.debug("PangleBannerAdapter - show() called")
        // The field is copied to a local value because Kotlin cannot smart-cast a mutable
        // property, and the null check and the use must see the same ad.
        val bannerAd = pangleBannerAd
        if (bannerAd == null) {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        } else {
            // The interaction listener is attached only when the banner is shown, not when it
            // loads.
            bannerAd.setAdInteractionListener(PangleBannerAdListener(this))
            adDisplay.displayEventStream.sendEvent(DisplayResult(this))
        }
        return adDisplay
    }

    /**
     * Without an application context the density is taken as 1. With a density of 2.625, 320 dp
     * becomes 840 px and 50 dp becomes round(131.25) = 131 px.
     */
    private fun dpToPx(dp: Int): Int =
        Math.round(dp * (contextReference.applicationContext?.resources?.displayMetrics?.density ?: 1f))

    override fun getRealBannerView(): View? = pangleBannerAd?.bannerView

    override fun getAdWidth(): Int = dpToPx(320)

    override fun getAdHeight(): Int = dpToPx(50)

    override fun isUsingFullWidth(): Boolean = false

    override fun isViewAvailable(): Boolean = pangleBannerAd != null

    override fun canRefresh(): Boolean = true

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}

    /**
     * After this call, availability is false and the view is null. A repeat call finds nothing to
     * destroy and still returns true, whatever force is.
     */
    override fun destroyBanner(force: Boolean): Boolean {
        pangleBannerAd?.destroy()
        pangleBannerAd = null
        return true
    }
}
