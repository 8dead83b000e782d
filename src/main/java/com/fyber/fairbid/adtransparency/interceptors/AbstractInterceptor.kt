package com.fyber.fairbid.adtransparency.interceptors

import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.Network
import com.fyber.offerwall.AdTransparency
import com.fyber.offerwall.ReflectionHelper
import java.lang.reflect.Field

/**
 * A network's interceptor: it keeps the ad content captured while an instance shows
 * ([storeMetadataForInstance]) and gives it to the show's reader.
 */
abstract class AbstractInterceptor : MetadataProvider {
    /**
     * The enabled check resolves this name with Network.fromName. An unknown name makes enabled
     * false.
     */
    abstract val network: String

    /** Whether the network's SDK is hooked so that its ad content is captured. */
    open val wasInjected: Boolean = false

    /** The instance metadata kept; [CachedInstanceMetadata.enabled]: whether the configuration asks for any of the network's. */
    val cachedInstanceMetadata = CachedInstanceMetadata()

    inner class CachedInstanceMetadata {
        // This is worked out on first read and then kept, so a configuration change after that is
        // not seen. It is true when any ad type asks for this network's metadata.
        val enabled: Lazy<Boolean> = lazy {
            val network = Network.fromName(network)
            network != null && Constants.AdType.values().any { AdTransparency.metadata.forNetworkAndFormat(network, it) }
        }
    }

    /**
     * Each interceptor has its own store, so equal instance ids from two networks do not collide.
     */
    private val metadataStore = MetadataStore()

    open fun storeMetadataForInstance(adType: Constants.AdType, instanceId: String, content: String?) {
        // A later store for the same ad type and instance replaces the earlier content.
        metadataStore.store(adType, instanceId, MetadataReport(content, null))
    }

    override fun getMetadataForInstance(adType: Constants.AdType, instanceId: String, callback: MetadataStore.MetadataCallback) =
        getMetadataForInstanceInternal(adType, instanceId, callback)

    /** The field [name] of [target] (declared by its class or a superclass); throws when there is none. */
    fun getMember(name: String, target: Any?): Any? = ReflectionHelper.readField(name, target)

    /** The field [name] declared by [type], made readable, or null. */
    fun getDeclaredField(type: Class<*>?, name: String): Field? =
        type?.declaredFields?.firstOrNull { it.name == name }?.apply { isAccessible = true }

    /** Gives [callback] the content kept for the instance, or "not captured". */
    open fun getMetadataForInstanceInternal(adType: Constants.AdType, instanceId: String, callback: MetadataStore.MetadataCallback) {
        // take removes the report, so a second request for the same show finds nothing and gets
        // "not captured".
        val report = metadataStore.take(adType, instanceId)
        // A report with no content in either field counts the same as no report.
        if (report != null && !report.isEmpty()) {
            callback.onSuccess(report)
        } else {
            Logger.debug("$network interceptor - no metadata for $adType $instanceId")
            callback.onError(MissingMetadataException.adNotInterceptedException)
        }
    }
}
