/*
 * Pangle interstitial wrapper on top of PangleCachedAd. onLoad stores the loaded ad and completes
 * fetchResultFuture with this adapter, and show later presents that ad on the foreground activity.
 * show reports NOT_READY through adDisplay when no ad is held or no activity is in the foreground.
 * Otherwise it attaches a PangleInteractionListener and posts the actual show to the UI executor.
 * It returns adDisplay at once, so callers follow the outcome through its event streams.
 */
package com.fyber.offerwall

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.fyber.fairbid.adtransparency.interceptors.pangle.PangleInterceptor
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService

class PangleInterstitialAdapter(
    instanceId: String,
    contextReference: ContextReference,
    uiExecutorService: ExecutorService,
    metadataProvider: PangleInterceptor,
    private val interstitialFactory: PangleInterstitialFactory
) : PangleCachedAd<PAGInterstitialAd>(
    instanceId,
    contextReference,
    uiExecutorService,
    metadataProvider,
    Constants.AdType.INTERSTITIAL
), ShowableCachedAd {
    private val adapterName = "PangleInterstitialAdapter"

    override fun onLoad(pangleAd: PangleAd) {
        // A loaded ad of another type becomes null through as?, but the future is still completed;
        // isAvailable then stays false and show reports NOT_READY.
        ad = pangleAd as? PAGInterstitialAd
        fetchResultFuture.set(DisplayableFetchResult(this))
    }

    override fun isAvailable(): Boolean = ad != null

    override fun show(): AdDisplay {
        if (!isAvailable()) {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
            return adDisplay
        }

        val currentActivity = contextReference.foregroundActivity
        if (currentActivity == null) {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        } else {
            // The field is read once into a local, so the null check and the posted show both use
            // the same instance even if ad changes in between.
            val pagInterstitialAd = ad
            if (pagInterstitialAd != null) {
                // The interaction listener is attached before the show is posted, so it is in
                // place by the time the ad starts showing.
                pagInterstitialAd.setAdInteractionListener(PangleInteractionListener(this))
                uiExecutorService.execute { showAd(pagInterstitialAd, currentActivity) }
            } else {
                adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
            }
        }
        return adDisplay
    }

    override fun getLogTag(): String = adapterName

    private companion object {
        private fun showAd(
            ad: PAGInterstitialAd,
            activity: Activity
        ) {
            ad.show(activity)
        }
    }
}
