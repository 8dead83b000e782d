/*
 * Passes a metadata lookup's answer to the interstitial's reportAdMetadataListener. A report
 * becomes a success, and a missing-metadata error is logged and becomes a failure, so the
 * display's listener sees both outcomes the same way.
 */
package com.fyber.offerwall

import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.internal.Logger

/** Gives the metadata lookup's outcome to the Mintegral interstitial's display, as a Result. */
class MintegralMetadataCallback(private val interstitialAd: MintegralCachedInterstitialAd) : MetadataStore.MetadataCallback {
    override fun onSuccess(adMetadata: MetadataReport) {
        interstitialAd.events.reportAdMetadataListener.set(Result.success(adMetadata))
    }

    override fun onError(error: MissingMetadataException) {
        Logger.debug("MintegralCachedInterstitialAd - $error")
        interstitialAd.events.reportAdMetadataListener.set(Result.failure(error))
    }
}
