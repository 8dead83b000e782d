/*
 * Acts as the metadata callback for an IronSource cached interstitial, turning each callback into
 * a Result on the ad display's metadata future; errors are also logged at debug level.
 */
package com.fyber.offerwall

import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore

@Suppress("DEPRECATION")
internal class IronSourceMetadataListener(
    private val ad: IronSourceCachedInterstitialAd
) : MetadataStore.MetadataCallback {

    override fun onSuccess(adMetadata: MetadataReport) {
        // Completes the ad display's metadata future, with success here and with the failure in
        // onError.
        ad.adDisplay.reportAdMetadataListener.set(Result.success(adMetadata))
    }

    override fun onError(error: MissingMetadataException) {
        com.fyber.fairbid.internal.Logger.debug("IronSourceAdapter - $error")
        ad.adDisplay.reportAdMetadataListener.set(Result.failure(error))
    }
}
