package com.fyber.fairbid.adtransparency.interceptors

import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.internal.Constants
import java.util.concurrent.ConcurrentHashMap

/** Ad metadata captured by an interceptor, kept by (ad type, instance) until it is asked for. */
class MetadataStore {
    /** Gets the metadata of one show, or why there is none. */
    interface MetadataCallback {
        fun onSuccess(adMetadata: MetadataReport)
        fun onError(error: MissingMetadataException)
    }

    /**
     * The key is the ad type's string and the instance id joined by "/". The map is concurrent, so
     * stores and takes may come from any thread.
     */
    private val reports = ConcurrentHashMap<String, MetadataReport>()

    fun store(adType: Constants.AdType, instanceId: String, report: MetadataReport) {
        // A second store under the same key replaces the first.
        reports["$adType/$instanceId"] = report
    }

    /** The report kept for (ad type, instance), which is then dropped. */
    fun take(adType: Constants.AdType, instanceId: String): MetadataReport? = reports.remove("$adType/$instanceId")
}
