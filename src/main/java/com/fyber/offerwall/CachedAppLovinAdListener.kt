/*
 * Relays AppLovin load, display and click callbacks for one cached ad into that ad's shared state.
 * A received ad goes to the ad itself, and a load failure completes its fetch future with a
 * failure. Display, hide and click events feed its AdDisplay streams and listeners, and a display
 * also starts a metadata lookup for the instance as an interstitial.
 */
package com.fyber.offerwall

import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult

internal class CachedAppLovinAdListener(
    private val cachedAd: AppLovinCachedAd,
) : AppLovinAdClickListener,
    AppLovinAdDisplayListener,
    AppLovinAdLoadListener {

    override fun adReceived(appLovinAd: AppLovinAd) {
        cachedAd.notifyAdReceived(appLovinAd)
    }

    override fun failedToReceiveAd(errorCode: Int) {
        // The AppLovin error code is mapped to a request failure, while the message stays the same
        // whatever the code.
        cachedAd.fetchFuture.set(
            DisplayableFetchResult(
                FetchFailure(AppLovinAdapter.RequestFailureMapper.toRequestFailure(errorCode), "No ads available from Applovin")
            )
        )
    }

    override fun adDisplayed(appLovinAd: AppLovinAd) {
        cachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
        cachedAd.metadataProvider.getMetadataForInstance(
            Constants.AdType.INTERSTITIAL,
            cachedAd.instanceId,
            AppLovinMetadataListener(cachedAd)
        )
    }

    override fun adHidden(appLovinAd: AppLovinAd) {
        cachedAd.adDisplay.closeListener.set(true)
    }

    override fun adClicked(appLovinAd: AppLovinAd) {
        cachedAd.adDisplay.clickEventStream.sendEvent(true)
    }
}
