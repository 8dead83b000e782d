/*
 * Verve banner ad built around one HyBidAdView, with a render listener that is given both this ad
 * and the view. fetch starts either a load or a render and returns the future that onLoaded or
 * onFetchFailed completes. show emits the view, wrapped, as a display result on the AdDisplay.
 */
package com.fyber.offerwall

import android.content.Context
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService
import net.pubnative.lite.sdk.models.AdSize
import net.pubnative.lite.sdk.models.ImpressionTrackingMethod
import net.pubnative.lite.sdk.views.HyBidAdView

internal class VerveCachedBannerAd(
    verveSDKAPIWrapper: VerveSdkApiWrapper,
    context: Context,
    private val zoneId: String,
    private val placementId: String?,
    private val uiThreadExecutorService: ExecutorService,
) : CallbackCachedAd<HyBidAdView, FailedFetchResult> {

    private val fetchFuture = SettableFuture.create<DisplayableFetchResult>()
    private val verveListener = VerveRenderListener(this, VerveErrorMapper())
    private val adView: HyBidAdView = verveSDKAPIWrapper.newHyBidAdView(context)
    private val adDisplay = AdDisplay.newBuilder().build()

    init {
        // This runs after the property initializers, so adView already exists when the listener
        // receives it.
        verveListener.setAdView(adView)
    }

    override fun onLoaded(ad: HyBidAdView) {
        fetchFuture.set(DisplayableFetchResult(this))
    }

    override fun onFetchFailed(verveFetchFailure: FailedFetchResult) {
        val fetchFailure = verveFetchFailure.fetchFailure
        fetchFuture.set(DisplayableFetchResult(fetchFailure))
    }

    override fun onClick() {
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun show(): AdDisplay {
        val result = HyBidBannerWrapper(adView)
        // Each show call sends a fresh wrapper around the same view.
        adDisplay.displayEventStream.sendEvent(DisplayResult(result))
        return adDisplay
    }

    override fun isAvailable(): Boolean {
        // Always reports available, whatever the fetch outcome.
        return true
    }

    fun fetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        // With programmatic markup, the view renders it on the UI executor. Otherwise it loads by
        // placement and zone on the calling thread, sized 728x90 on tablets and 320x50 elsewhere.
        if (fetchOptions.pmnAd != null) {
            adView.setMediationVendor("f")
            // Programmatic mediation ads are rendered from their markup.
            uiThreadExecutorService.execute { adView.renderAd(fetchOptions.pmnAd!!.markup, verveListener) }
        } else {
            adView.setMediation(true)
            adView.setMediationVendor("f")
            adView.setAdSize(if (fetchOptions.isTablet) AdSize.SIZE_728x90 else AdSize.SIZE_320x50)
            adView.load(placementId, zoneId, verveListener)
            adView.setTrackingMethod(ImpressionTrackingMethod.AD_VIEWABLE)
        }
        return fetchFuture
    }
}
