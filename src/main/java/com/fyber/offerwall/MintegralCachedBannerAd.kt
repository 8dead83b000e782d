/*
 * Presents an already-loaded banner view as a cached ad. show() reports its outcome on the
 * AdDisplay's event stream rather than through its return value. When the public bannerView slot
 * is set and a foreground activity exists, the view, context reference and activity are wrapped
 * into a banner wrapper and published as a successful DisplayResult. Otherwise a NOT_READY error
 * carrying an INTERNAL failure is published instead.
 */
package com.fyber.offerwall

import android.widget.FrameLayout
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.MetadataProvider
import com.fyber.fairbid.adtransparency.interceptors.mintegral.MintegralInterceptor
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.mbridge.msdk.out.BannerSize
import com.mbridge.msdk.out.MBBannerView

internal class MintegralCachedBannerAd(
    val unitId: String,
    private val contextReference: ContextReference,
    private val screenUtils: ScreenUtils,
    metadataProvider: MintegralInterceptor,
    val adDisplay: AdDisplay
) : CachedAd {

    val metadataProvider: MetadataProvider = metadataProvider
    var bannerView : MBBannerView? = null
    var container : FrameLayout? = null
    val bannerSize = BannerSize(
        if (screenUtils.isTablet) 3
        else 4,
        0,
        0
    )

    /**
     * Reports availability unconditionally, even while bannerView is null. Readiness is only
     * checked inside show().
     */
    override fun isAvailable(): Boolean {
        return true
    }

    override fun show(): AdDisplay {
        Logger.debug("MintegralCachedBannerAd - show() called")
        bannerView?.let { view ->
            contextReference.foregroundActivity?.let { activity ->
                adDisplay.displayEventStream.sendEvent(
                    MintegralBannerWrapper(view, contextReference, activity).let { DisplayResult(it) }
                )
                // Returning from inside the nested lets skips the error event below, so each call
                // sends exactly one DisplayResult.
                return adDisplay
            }
        }
        adDisplay.displayEventStream.sendEvent(
            DisplayResult(
                DisplayResult.Error(
                    DisplayResult.ErrorType.NOT_READY,
                    "Error when showing",
                    RequestFailure.INTERNAL
                )
            )
        )
        return adDisplay
    }
}
