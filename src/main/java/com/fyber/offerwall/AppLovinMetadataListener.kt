/*
 * Passes the metadata store's answer to the interstitial's display: either outcome completes the
 * display's metadata future, with the report on success or the missing-metadata error as a failed
 * Result.
 */
package com.fyber.offerwall

import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.internal.Logger

/** Completes the AppLovin interstitial's metadata future with the metadata lookup result. */
internal class AppLovinMetadataListener(private val cachedAd: AppLovinCachedAd) : MetadataStore.MetadataCallback {
    override fun onSuccess(adMetadata: MetadataReport) {
        cachedAd.adDisplay.reportAdMetadataListener.set(Result.success(adMetadata))
    }

    override fun onError(error: MissingMetadataException) {
        // Logged at debug level as well as passed on through the future.
        Logger.debug("AppLovinCachedAd - $error")
        cachedAd.adDisplay.reportAdMetadataListener.set(Result.failure(error))
    }
}
