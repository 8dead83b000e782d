/*
 * Builds a myTarget banner view on demand and sends it, wrapped for display, on the display stream
 * when shown. The on* hooks only log, except onClick, which also sends a click event.
 */
package com.fyber.offerwall

import android.content.Context
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.my.target.ads.MyTargetView

class MyTargetCachedBannerAd(
    slotId: Int,
    val context: Context,
    val screenUtils: ScreenUtils,
    val adDisplay: AdDisplay
) : MyTargetCachedAd() {

    /**
     * The view is built on the first access of value, which show() performs. Tablets get 728x90,
     * all other screens get 320x50, and auto-refresh is off.
     */
    val bannerView = lazy {
        MyTargetView(context).apply {
            setSlotId(slotId)
            setAdSize(if (screenUtils.isTablet) MyTargetView.AdSize.ADSIZE_728x90 else MyTargetView.AdSize.ADSIZE_320x50)
            setRefreshAd(false)
        }
    }

    override fun show(): AdDisplay {
        Logger.debug("MyTargetCachedBannerAd - onShow() called")

        adDisplay.displayEventStream.sendEvent(DisplayResult(MyTargetBannerDisplay(bannerView.value)))

        return adDisplay
    }

    /**
     * Always available, because no load state is tracked here.
     */
    override fun isAvailable() = true

    fun onLoad() = Logger.debug("MyTargetCachedBannerAd - onLoad() triggered")

    fun onError(reason: String) = Logger.debug("MyTargetCachedBannerAd - onError() triggered - $reason.")

    fun onImpression() = Logger.debug("MyTargetCachedBannerAd - onImpression() triggered")

    fun onClick() {
        Logger.debug("MyTargetCachedBannerAd - onClick() triggered")
        adDisplay.clickEventStream.sendEvent(true)
    }
}
