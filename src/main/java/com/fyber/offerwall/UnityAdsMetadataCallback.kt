/*
 * Turns both outcomes of a metadata lookup into a Kotlin Result and sets it on the cached ad's
 * display's reportAdMetadataListener, so the display receives either the report or the
 * missing-metadata error.
 */
package com.fyber.offerwall

import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore

/** Passes the metadata lookup outcome of a UnityAds show to its display. */
class UnityAdsMetadataCallback(private val cachedAd: UnityAdsFullscreenCachedAd) : MetadataStore.MetadataCallback {
    override fun onSuccess(adMetadata: MetadataReport) {
        cachedAd.adDisplay.reportAdMetadataListener.set(Result.success(adMetadata))
    }

    override fun onError(error: MissingMetadataException) {
        cachedAd.adDisplay.reportAdMetadataListener.set(Result.failure(error))
    }
}
