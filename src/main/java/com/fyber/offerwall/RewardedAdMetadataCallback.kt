/*
 * Completes the ad display's reportAdMetadataListener future with a Result. The Result holds
 * either the metadata report or the MissingMetadataException, so whoever waits on it can tell the
 * two apart.
 */
package com.fyber.offerwall

import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Logger

/**
 * Completes the cached ad's metadata future with the metadata lookup result.
 * @param cachedAd
 */
internal class RewardedAdMetadataCallback(val cachedAd: AppLovinCachedRewardedAd): MetadataStore.MetadataCallback {

    override fun onSuccess(adMetadata: MetadataReport) {
        cachedAd.adDisplay.reportAdMetadataListener.set(Result.success(adMetadata))
    }

    override fun onError(error: MissingMetadataException) {
        // The error is logged at debug level before the future fails.
        Logger.debug("ApplovinRewardedCachedAd - $error")
        cachedAd.adDisplay.reportAdMetadataListener.set(Result.failure(error))
    }
}
