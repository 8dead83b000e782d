package com.fyber.fairbid.adtransparency.interceptors

import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger

/**
 * A network's interceptor: it keeps the ad content captured while an instance shows
 * ([storeMetadataForInstance]) and gives it to the show's reader.
 */
abstract class AbstractInterceptor : MetadataProvider {
    abstract val network: String

    private val metadataStore = MetadataStore()

    fun storeMetadataForInstance(adType: Constants.AdType, instanceId: String, content: String?) {
        metadataStore.store(adType, instanceId, MetadataReport(content, null))
    }

    override fun getMetadataForInstance(adType: Constants.AdType, instanceId: String, callback: MetadataStore.MetadataCallback) {
        val report = metadataStore.take(adType, instanceId)
        if (report != null && !report.isEmpty()) {
            callback.onSuccess(report)
        } else {
            Logger.debug("$network interceptor - no metadata for $adType $instanceId")
            callback.onError(MissingMetadataException(MissingMetadataException.MissingMetadataReason.METADATA_NOT_CAPTURED))
        }
    }
}
