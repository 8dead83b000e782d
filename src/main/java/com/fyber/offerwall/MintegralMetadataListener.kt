/*
 * Completes the banner display's metadata report listener with a Kotlin Result. A failed lookup
 * gives a failure wrapping the MissingMetadataException, and a successful one gives a success
 * carrying the MetadataReport.
 */
package com.fyber.offerwall

import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Logger

/**
 * [MetadataStore.MetadataCallback] that forwards the metadata lookup result
 * to the cached banner ad's metadata report listener.
 */
internal class MintegralMetadataListener(
    private val cachedBannerAd: MintegralCachedBannerAd
): MetadataStore.MetadataCallback {

    override fun onError(error: MissingMetadataException) {
        // A missing report is logged only at debug level before it is passed on as a failure.
        Logger.debug("MintegralCachedBannerAd - $error")
        cachedBannerAd.adDisplay.reportAdMetadataListener.set(Result.failure(error))
    }

    override fun onSuccess(adMetadata: MetadataReport) {
        cachedBannerAd.adDisplay.reportAdMetadataListener.set(Result.success(adMetadata))
    }
}
