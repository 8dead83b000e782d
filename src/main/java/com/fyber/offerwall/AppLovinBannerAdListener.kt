/*
 * Relays AppLovin banner callbacks into the cached banner's fetch future and its display and click
 * event streams. A failed load completes the fetch with a FetchFailure and also sends a
 * request-error display result. A received ad completes the fetch with the cached ad itself, and
 * each click sends true on the click stream.
 */
package com.fyber.offerwall

import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class AppLovinBannerAdListener(val cachedAd: AppLovinBannerAd) :
    AppLovinAdLoadListener, AppLovinAdClickListener, AppLovinAdDisplayListener {
    override fun failedToReceiveAd(errorCode: Int) {
        with(cachedAd) {
            // The error code is mapped here and mapped again on the next line, so the fetch
            // failure and the display error carry the same RequestFailure.
            fetchFuture.set(DisplayableFetchResult(FetchFailure(AppLovinAdapter.RequestFailureMapper.toRequestFailure(errorCode), "Banner failed to load")))
            val requestFailure = AppLovinAdapter.RequestFailureMapper.toRequestFailure(errorCode)
            adDisplay.displayEventStream.sendEvent(DisplayResult(DisplayResult.Error(DisplayResult.ErrorType.REQUEST_ERROR, requestFailure.toString(), requestFailure)))
        }
    }

    override fun adReceived(appLovinAd: AppLovinAd) {
        with(cachedAd) {
            fetchFuture.set(DisplayableFetchResult(cachedAd))
        }
    }

    /**
     * Display and hide events are accepted but ignored.
     */
    override fun adDisplayed(appLovinAd: AppLovinAd) {
    }

    override fun adHidden(appLovinAd: AppLovinAd) {
    }

    override fun adClicked(appLovinAd: AppLovinAd) {
        with(cachedAd) {
            adDisplay.clickEventStream.sendEvent(true)
        }
    }
}
