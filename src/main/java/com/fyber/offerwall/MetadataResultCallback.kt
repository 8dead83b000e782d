/*
 * Passes the result of a Vungle interstitial metadata lookup to the ad display's metadata
 * listener, so that whoever waits on it gets either the report or the missing-metadata error.
 */
package com.fyber.offerwall

import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.internal.Logger

class MetadataResultCallback(private val interstitialAd: VungleCachedInterstitialAd) :
    MetadataStore.MetadataCallback {
    override fun onSuccess(adMetadata: MetadataReport) {
        interstitialAd.adDisplay.reportAdMetadataListener.set(Result.success(adMetadata))
    }

    override fun onError(error: MissingMetadataException) {
        // Failures are logged at debug level only; the error itself still goes to the listener.
        Logger.debug("VungleCachedInterstitialAd - $error")
        interstitialAd.adDisplay.reportAdMetadataListener.set(
            Result.failure(
                error
            )
        )
    }
}
