/*
 * Passes a metadata lookup's outcome to the cached IronSource rewarded ad as a Kotlin Result. A
 * MissingMetadataException is logged and becomes a failure, and a MetadataReport becomes a
 * success, both set on reportAdMetadataListener.
 */
package com.fyber.offerwall

import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.internal.Logger

internal class MetadataReportCallback(private val cachedAd: IronSourceCachedRewardedAd) : MetadataStore.MetadataCallback {

    override fun onError(error: MissingMetadataException) {
        Logger.debug("IronSourceAdapter - $error")
        cachedAd.adDisplay.reportAdMetadataListener.set(Result.failure(error))
    }

    override fun onSuccess(adMetadata: MetadataReport) {
        cachedAd.adDisplay.reportAdMetadataListener.set(Result.success(adMetadata))
    }
}
