/*
 * Holds one Google Ad Manager banner and connects its lifecycle to the SDK's AdDisplay. The AdView
 * is built lazily on first use. load attaches a GamBannerAdListener carrying this handler and the
 * fetch future, then starts the request on the UI executor. show sends the view to the display
 * event stream, and the other callbacks either log or send click and billable-impression events to
 * the same AdDisplay.
 */
package com.fyber.offerwall

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import java.util.concurrent.ExecutorService

internal class GamCachedBannerAd(
    networkInstanceId: String,
    private val activity: Activity,
    private val bannerOptions: InternalBannerOptions?,
    private val screenUtils: ScreenUtils,
    private val uiExecutor: ExecutorService,
    private val adDisplay: AdDisplay,
) : CachedAdEventHandler<GamCachedBannerAd>() {

    /**
     * Created on the first access to adView.value, which is normally in load. Its size comes from
     * the banner options and the screen, and the network instance id is used as the ad unit id.
     */
    private val adView: Lazy<AdView> = lazy {
        AdView(activity).apply {
            adSize = AdUtils.getBannerAdSize(activity, screenUtils, bannerOptions)
            adUnitId = networkInstanceId
            setBackgroundColor(Color.TRANSPARENT)

            // layoutDirection exists only from API 17, so older devices keep the default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                layoutDirection = View.LAYOUT_DIRECTION_INHERIT
            }
        }
    }

    /**
     * Always reports available, without checking whether a load has finished.
     */
    override fun isAvailable(): Boolean = true

    override fun show(): AdDisplay {
        Logger.debug("GAMCachedBannerAd - onShow() called")
        // Sends the AdView, wrapped in an AdViewDisplay, as a successful display result. The
        // caller gets back the same adDisplay instance.
        adDisplay.displayEventStream.sendEvent(DisplayResult(AdViewDisplay(adView.value)))
        return adDisplay
    }

    override fun onLoad(ad: GamCachedBannerAd) {
        Logger.debug("GAMCachedBannerAd - onLoad() triggered")
    }

    override fun onFetchError(error: AdError) {
        Logger.debug("GAMCachedBannerAd - onFetchError() triggered - ${error.code} - ${error.message}.")
    }

    override fun onShowError(error: AdError) {
        Logger.debug("GAMCachedBannerAd - onShowError() triggered - ${error.code} - ${error.message}.")
        // Destroys the view after a show error, which creates it first if it was never accessed.
        adView.value.destroy()
    }

    override fun onImpression() {
        Logger.debug("GAMCachedBannerAd - onImpression() triggered")
    }

    override fun onBillableImpression() {
        // Billable impressions go to the future-style listener rather than to an event stream.
        adDisplay.billableImpressionListener.set(true)
    }

    override fun onClick() {
        Logger.debug("GAMCachedBannerAd - onClick() triggered")
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onClose() {
        Logger.debug("GAMCachedBannerAd - onClose() triggered")
    }

    fun load(adRequestBuilder: AdManagerAdRequest.Builder, fetchResult: SettableFuture<DisplayableFetchResult>) {
        Logger.debug("GAMCachedBannerAd - load() called")

        // The listener is set before loadAd runs, so every callback from this request reaches this
        // handler and fetchResult.
        adView.value.adListener = GamBannerAdListener(this, fetchResult)
        // The request is built and loaded on the UI executor. The view itself was already created
        // on the calling thread by the line above.
        uiExecutor.execute { adView.value.loadAd(adRequestBuilder.build()) }

    }
}
