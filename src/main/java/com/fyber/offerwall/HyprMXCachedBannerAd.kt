package com.fyber.offerwall

import android.app.Activity

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.hyprmx.android.sdk.banner.HyprMXBannerSize
import com.hyprmx.android.sdk.banner.HyprMXBannerView
import com.hyprmx.android.sdk.placement.Placement

import java.util.concurrent.ExecutorService

/**
 * The [HyprMXCachedBannerAd] class implements the [CachedAd] interface by using HyprMX's
 * Banner client that can load 320x50 or 728x90 banner ad.
 *
 * @property hyprMXWrapper the HyprMXWrapper class
 * @property activity the Activity
 * @property fetchFuture the SettableFuture containing the fetch outcome
 * @property placementName the name of the placement
 * @property uiThreadExecutorService the ExecutorService to perform ui related operations
 * @property adsCache the AdsCache
 * @property screenUtils the ScreenUtils
 * @property hyprMXBannerViewFactory the factory for the [HyprMXBannerView]
 * @property adDisplay the AdDisplay
 */
internal class HyprMXCachedBannerAd(
    val hyprMXWrapper: HyprMXWrapper,
    val activity: Activity,
    val fetchFuture: SettableFuture<DisplayableFetchResult>,
    val placementName: String,
    val uiThreadExecutorService: ExecutorService,
    val adsCache: AdsCache,
    val screenUtils: ScreenUtils,
    val hyprMXBannerViewFactory: HyprMXBannerViewFactory,
    val adDisplay: AdDisplay
) : CachedAd {


    var loadedBanner: HyprMXLoadedBanner? = null

    override fun show(): AdDisplay {
        Logger.debug("HyprMXCachedBannerAd - show() triggered")
        // The placement is dropped from the cache before display, so a second show cannot reuse
        // this entry.
        AdsCache.bannerAds.remove(placementName)

        // The display result goes out on the UI executor, so the returned display is settled
        // later, not before return.
        uiThreadExecutorService.execute { sendDisplayResult(this, adDisplay) }

        return adDisplay
    }

    override fun isAvailable(): Boolean = true

    /**
     * Loads the ad asynchronously on the UI executor.
     */
    fun loadAsync() {
        Logger.debug("HyprMXCachedBannerAd - load() triggered")
        // Building the HyprMX view needs the UI thread, so the work goes to the UI executor.
        uiThreadExecutorService.execute(Runnable { loadBannerView(this) })
    }

    companion object {

        /**
         * Triggers the CachedAd being sent to the displayEventStream
         *
         * @param cachedAd the HyprMXCachedBannerAd
         * @param adDisplay the AdDisplay
         */
        private fun sendDisplayResult(cachedAd: HyprMXCachedBannerAd, adDisplay: AdDisplay) {
            // If loading has not finished, loadedBanner is still null and the display reports
            // NOT_READY.
            val displayResult = cachedAd.loadedBanner?.let { banner ->
                DisplayResult(banner)
            } ?: run {
                DisplayResult.NOT_READY
            }

            adDisplay.displayEventStream.sendEvent(displayResult)
        }

        /**
         * Loads the banner into the [HyprMXLoadedBanner] and it sets the listener
         * to the HyprMXCachedBannerAd that contains the [HyprMXLoadedBanner]. It then loads
         * the Ad into the [HyprMXBannerView] immediately on the UI thread.
         *
         * @param cachedAd the HyprMXCachedBannerAd
         */
        private fun loadBannerView(cachedAd: HyprMXCachedBannerAd) {
            val placement = cachedAd.hyprMXWrapper.hyprMX.getPlacement(cachedAd.placementName)

            // Tablets get 728x90 and all other devices 320x50.
            val hyprMXSize = if (cachedAd.screenUtils.isTablet) {
                HyprMXBannerSize.HyprMXAdSizeCustom(
                    728,
                    90
                )
            } else {
                HyprMXBannerSize.HyprMXAdSizeCustom(
                    320,
                    50
                )
            }

            val bannerView =
                HyprMXBannerView(
                    cachedAd.activity,
                    null,
                    cachedAd.placementName,
                    hyprMXSize
                )

            bannerView.setListener(
                HyprMXCachedBannerListener(
                    cachedAd,
                    placement
                )
            )

            // loadedBanner is set before loadAd so that the listener callbacks and later show
            // calls can find the banner.
            cachedAd.loadedBanner =
                HyprMXLoadedBanner(
                    bannerView
                )

            bannerView.loadAd()
        }
    }
}
