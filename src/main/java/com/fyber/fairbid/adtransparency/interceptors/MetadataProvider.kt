package com.fyber.fairbid.adtransparency.interceptors

import com.fyber.fairbid.internal.Constants

/** Gives the ad metadata captured for a shown instance. */
interface MetadataProvider {
    /**
     * The answer comes only through callback, as either onSuccess or onError, not as a return
     * value.
     */
    fun getMetadataForInstance(adType: Constants.AdType, instanceId: String, callback: MetadataStore.MetadataCallback)
}
