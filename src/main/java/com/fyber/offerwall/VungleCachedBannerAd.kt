/*
 * Wraps one Vungle banner placement as a cached ad, with loading run on the handler executor and
 * display run on the main thread. A plain load requests the placement by instance id and config.
 * After loadPmn stores a markup string, the load also passes that markup, and show picks the same
 * branch by checking whether markup is set. The fetch future is handed to a load callback. Display
 * outcomes and clicks go to the shared AdDisplay streams.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.ads.PMNAd
import com.vungle.warren.BannerAdConfig
import com.vungle.warren.Banners
import com.vungle.warren.VungleBanner
import java.util.concurrent.ExecutorService

class VungleCachedBannerAd(
    val instanceId: String,
    val bannerAdConfig: BannerAdConfig,
    val handlerExecutorService: ExecutorService,
    val adDisplay: AdDisplay
) : CachedAdBase<String>() {

    /**
     * Set only by loadPmn; when non-null, both loading and showing use the markup variants of the
     * Banners calls.
     */
    var markup: String? = null

    companion object {
        private fun loadBanner(ad: VungleCachedBannerAd, listener: VungleBannerLoadCallback) =
            Banners.loadBanner(ad.instanceId, ad.bannerAdConfig, listener)

        private fun loadMarkupBanner(ad: VungleCachedBannerAd, listener: VungleBannerLoadCallback) =
            Banners.loadBanner(ad.instanceId, ad.markup, ad.bannerAdConfig, listener)

        private fun showBanner(ad: VungleCachedBannerAd, adDisplay: AdDisplay) {
            // Copying the property into a local lets the null check smart-cast, so the markup
            // branch receives a non-null String.
            val markup = ad.markup
            val banner: VungleBanner? = if (markup == null) {
                Banners.getBanner(ad.instanceId, ad.bannerAdConfig, VungleBannerPlayCallback(ad))
            } else {
                Banners.getBanner(ad.instanceId, markup, ad.bannerAdConfig, VungleBannerPlayCallback(ad))
            }
            // A null banner from Banners means nothing can be shown, so NOT_READY is sent instead
            // of a wrapped banner.
            if (banner != null) {
                adDisplay.displayEventStream.sendEvent(DisplayResult(VungleBannerWrapper(banner)))
                banner.disableLifeCycleManagement(true)
            } else {
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
            }
        }
    }

    /**
     * Always reports true, whether or not a load has finished.
     */
    override fun isAvailable(): Boolean {
        return true
    }

    fun load(fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("VungleCachedBannerAd - load() called")
        val loadCallback = VungleBannerLoadCallback(this, fetchResult)
        handlerExecutorService.execute { loadBanner(this, loadCallback) }
    }

    override fun show(): AdDisplay {
        Logger.debug("VungleCachedBannerAd - show() called")
        // The show work is queued on the main thread, so the returned AdDisplay may get its
        // display event later.
        MainThreadExecutor.getInstance().submit({
            showBanner(this, adDisplay)
        }, true)
        return adDisplay
    }

    fun loadPmn(pmnAd: PMNAd, fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("VungleCachedBannerAd - loadPmn() called. PMN = $pmnAd")
        val fetchListener = VungleBannerLoadCallback(this, fetchResult)
        markup = pmnAd.markup
        // Null or empty markup fails the future at once with an INTERNAL failure, and nothing is
        // queued on the executor.
        if (markup.isNullOrEmpty()) {
            Logger.debug("VungleCachedBannerAd - markup is null.")
            fetchResult.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.INTERNAL,
                        "PMN markup is null"
                    )
                )
            )
            return
        }
        handlerExecutorService.execute { loadMarkupBanner(this, fetchListener) }
    }

    override fun onClick() {
        Logger.debug("VungleCachedBannerAd - onClick() triggered")
        adDisplay.clickEventStream.sendEvent(true)
    }
}
