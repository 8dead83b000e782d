/*
 * Matches GAM ad metadata with requests for it, keyed by ad type and instance id, in whichever
 * order the two arrive. A request that finds cached metadata is answered at once; otherwise its
 * callback waits in pendingCallbacks until storeMetadataForInstance delivers either the metadata
 * or an error to it. The extract functions read named members from ad and activity objects by
 * reflection; if any step fails, they log the error when logging is enabled and return null.
 */
package com.fyber.offerwall

import android.app.Activity
import android.util.Log

import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.google.android.gms.ads.AdActivity

internal object GamInterceptor : AbstractInterceptor() {
    /**
     * Holds only non-empty strings, and only those stored while no callback was waiting for the
     * same key.
     */
    private val metadataCache = mutableMapOf<Pair<Constants.AdType, String>, String>()

    /**
     * Holds one callback per key, so a newer request for the same key replaces an older waiting
     * one, which is then never called.
     */
    private val pendingCallbacks = mutableMapOf<Pair<Constants.AdType, String>, MetadataStore.MetadataCallback>()

    override val wasInjected = true

    override val network = Network.GAM.canonicalName

    override fun getMetadataForInstanceInternal(
        adType: Constants.AdType,
        instanceId: String,
        callback: MetadataStore.MetadataCallback
    ): Unit =
        (adType to instanceId).run {
            val metadata = metadataCache[this]
            // Null and empty metadata both count as missing, and such a request waits for a
            // callback.
            if (metadata.isNullOrEmpty()) {
                if (Logger.isEnabled()) {
                    Log.i(
                        "Snoopy", "There was no metadata for $this at this time. Waiting for a callback"
                    )
                }
                pendingCallbacks[this] = callback
            } else {
                callback.onSuccess(
                    MetadataReport(
                        metadata,
                        null
                    )
                )
                // Cached entries are kept after being served, so repeated requests for the key are
                // answered from the cache again.
                pendingCallbacks.remove(this)
            }
        }

    override fun storeMetadataForInstance(
        adType: Constants.AdType, instanceId: String, metadata: String?
    ) {
        // Only an explicit false from the config stops processing; a null answer goes on, because
        // the comparison is with false.
        if (AdTransparency.metadata.forNetworkAndFormat(Network.GAM, adType) == false) {
            return
        }
        (adType to instanceId).run {
            // Example: getMetadata for BANNER and "42" on an empty cache parks the callback; a
            // later store for BANNER and "42" with non-empty metadata calls onSuccess with it,
            // while a store with null or empty metadata calls onError with
            // adNotInterceptedException.
            pendingCallbacks[this]?.let {
                if (metadata.isNullOrEmpty()) {
                    it.onError(MissingMetadataException.adNotInterceptedException)
                } else {
                    it.onSuccess(MetadataReport(metadata, null))
                }
                // The key was present a moment ago, so remove returns the callback and the method
                // returns here; metadata handed to a waiting callback is not also cached.
                if (pendingCallbacks.remove(this) != null) {
                    return
                }
            }

            // This point is reached only when no callback was waiting; empty metadata is dropped.
            if (!metadata.isNullOrEmpty()) {
                metadataCache[this] = metadata
            }
        }
    }

    /**
     * Resolved lazily from the registry's services on first access, through
     * SynchronizedLazyProperty.
     */
    internal var deviceUtils: Utils by SynchronizedLazyProperty {
        SdkRegistry.services.utils
    }

    fun extractAdData(ad: Any?): Any? {
        return runCatching {
            // Reads member "d" of the ad and then member "a" of that value; any exception along
            // the way yields null.
            getMember("a",
                getMember("d", ad)
            )
        }.onFailure { error ->
            if (Logger.isEnabled()) {
                Log.e(
                    "Snoopy", "GAMInterceptor - Impossible to extract data from ad", error
                )
            }
        }.getOrNull()
    }

    fun extractAdType(ad: Any?): String? {
        val adTypeKeys = listOf("z", "x")
        // Tries the keys in order and returns the first read that does not throw, even when its
        // value is null; a failed cast also throws and moves on to the next key.
        adTypeKeys.forEach { key ->
            try {
                return getMember(key, ad) as String?
            } catch (e: Exception) {
                if (Logger.isEnabled()) {
                    Log.e(
                        "Snoopy",
                        "GAMInterceptor - Failed to extract ad type from property $key in the webview",
                        e
                    )
                }
            }
        }
        // Reached only when both keys threw.
        return null
    }

    fun extractAdFromActivity(activity: Activity?): Any? {
        // A null activity or one that is not an AdActivity returns null at once, without
        // reflection.
        activity as? AdActivity ?: return null
        val runCatching = runCatching {
            // Reads member "zza" of the activity, then the declared field "zza" on that object's
            // superclass, takes that field's value from the object, and reads member "c" from it;
            // a missing field gives getMember a null.
            getMember("zza", activity).let { inner ->
                getDeclaredField(inner?.javaClass?.superclass, "zza").run {
                    getMember("c", this?.let { field -> field[inner] })
                }
            }
        }.onFailure { error ->
            if (Logger.isEnabled()) {
                Log.e(
                    "Snoopy",
                    "GAMInterceptor - Impossible to extract data from ad",
                    error
                )
            }
        }
        return runCatching.getOrNull()
    }
}
