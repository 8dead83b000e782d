package com.fyber.offerwall

import android.app.Activity
import com.fyber.fairbid.ads.banner.internal.BannerView

/** Places a BannerView on screen: where it is attached, when its ad is ready, and its removal. */
interface BannerLifecycleListener {
    /**
     * Attaches the banner to the given activity's screen; showBanner and hideBanner then act on
     * it.
     */
    fun attachBanner(bannerView: BannerView, activity: Activity)
    fun showBanner(bannerView: BannerView)
    fun hideBanner(bannerView: BannerView)
}
