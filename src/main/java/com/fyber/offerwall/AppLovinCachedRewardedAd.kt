/*
 * Holds one AppLovin rewarded ad for a zone: preload creates the ad and starts loading it with the
 * shared listener, and show plays it only once AppLovin reports it ready. The listener gets this
 * object, so its callbacks can reach the fetch future, display and other fields set here.
 */
package com.fyber.offerwall

import android.content.Context
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinSdk
import com.fyber.fairbid.adtransparency.interceptors.applovin.AppLovinInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

class AppLovinCachedRewardedAd(val instanceId: String,
    val context: Context?,
    val appLovinSdk: AppLovinSdk,
    val fetchFuture: SettableFuture<DisplayableFetchResult>,
    val metadataProvider: AppLovinInterceptor,
    val adDisplay: AdDisplay) : CachedAd {
    val adListener = AppLovinRewardedAdListener(this)
    var interstitialAd: AppLovinIncentivizedInterstitial? = null

    override fun isAvailable(): Boolean {
        // False until preload has created the ad, and false while AppLovin still reports it not
        // ready.
        return interstitialAd?.isAdReadyToDisplay ?: false
    }

    /** Loads the zone's rewarded ad; [adListener] completes the fetch. */
    fun preload() {
        interstitialAd = AppLovinIncentivizedInterstitial.create(instanceId, appLovinSdk).apply { preload(adListener) }
    }

    override fun show(): AdDisplay {
        if (isAvailable()) {
            // The one listener fills all four callback slots, so every display, click and reward
            // event reaches the same object.
            interstitialAd?.show(context, adListener, adListener, adListener, adListener)
        } else {
            // When the ad is not ready, nothing is shown; the caller learns this through NOT_READY
            // on the returned display's event stream.
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
            Logger.error("Ad is not ready")
        }
        return adDisplay
    }
}
