/*
 * Metadata callback for a rewarded ad that stores the lookup outcome on the owner's adDisplay as a
 * Result.
 */
package com.fyber.offerwall

import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.internal.Logger

class RewardedMetadataCallback(
    private val owner: MetadataReportingRewardedAd
) : MetadataStore.MetadataCallback {

    /**
     * A missing-metadata error is logged and passed on as Result.failure, so the listener gets a
     * value whether or not metadata exists.
     */
    override fun onError(error: MissingMetadataException) {
        Logger.debug("MintegralCachedRewardedAd - $error")
        owner.adDisplay.reportAdMetadataListener.set(Result.failure(error))
    }

    override fun onSuccess(adMetadata: MetadataReport) {
        owner.adDisplay.reportAdMetadataListener.set(Result.success(adMetadata))
    }
}
