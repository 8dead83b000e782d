package com.fyber.fairbid.adtransparency.interceptors

import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.Network
import com.fyber.offerwall.AdTransparency
import java.lang.reflect.Field

/**
 * A network's interceptor: it keeps the ad content captured while an instance shows
 * ([storeMetadataForInstance]) and gives it to the show's reader.
 */
abstract class AbstractInterceptor : MetadataProvider {
    abstract val network: String

    /** Whether the interceptor is hooked into the network's SDK, so it captures content. */
    open val wasInjected: Boolean = false

    /** Whether content is captured: the interceptor is hooked in and the configuration asks for some of the network's metadata. */
    class CachedInstanceMetadata(val enabled: Lazy<Boolean>)

    val cachedInstanceMetadata = CachedInstanceMetadata(lazy {
        wasInjected && Constants.AdType.values().any { adType ->
            Network.fromName(network)?.let { AdTransparency.metadata.forNetworkAndFormat(it, adType) } == true
        }
    })
    /** Whether the network's SDK is hooked so that its ad content is captured. */
    open val wasInjected: Boolean = false

    /** The instance metadata kept; [CachedInstanceMetadata.enabled]: whether the configuration asks for any of the network's. */
    val cachedInstanceMetadata = CachedInstanceMetadata()

    inner class CachedInstanceMetadata {
        val enabled: Lazy<Boolean> = lazy {
            val network = Network.fromName(network)
            network != null && Constants.AdType.values().any { AdTransparency.metadata.forNetworkAndFormat(network, it) }
        }
    }

    private val metadataStore = MetadataStore()

    open fun storeMetadataForInstance(adType: Constants.AdType, instanceId: String, content: String?) {
        metadataStore.store(adType, instanceId, MetadataReport(content, null))
    }

    override fun getMetadataForInstance(adType: Constants.AdType, instanceId: String, callback: MetadataStore.MetadataCallback) =
        getMetadataForInstanceInternal(adType, instanceId, callback)

    /** Gives [callback] the content kept for the instance, or "not captured". */
    open fun getMetadataForInstanceInternal(adType: Constants.AdType, instanceId: String, callback: MetadataStore.MetadataCallback) {
        val report = metadataStore.take(adType, instanceId)
        if (report != null && !report.isEmpty()) {
            callback.onSuccess(report)
        } else {
            Logger.debug("$network interceptor - no metadata for $adType $instanceId")
            callback.onError(MissingMetadataException.adNotInterceptedException)
        }
    }
}
