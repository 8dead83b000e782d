package com.fyber.fairbid.mediation.adapter

import com.fyber.fairbid.mediation.Network
import org.json.JSONObject

/**
 * One entry of the configuration's `networks` array: the network's name and its credentials
 * and settings (keys of the entry or of its `configuration` object, read as text).
 */
class AdapterConfiguration @Throws(AdapterConfigurationError::class) constructor(private val json: JSONObject) {

    class AdapterConfigurationError(message: String) : Exception(message)

    /**
     * A missing name reads as empty here and fails construction, so every instance has a non-empty
     * name.
     */
    val canonicalName: String = json.optString("name").also {
        if (it.isEmpty()) throw AdapterConfigurationError("A network configuration has no name")
    }

    /** The setting under [key], or null when the entry does not have it. */
    fun getValue(key: String): String? = read(json, key) ?: json.optJSONObject("configuration")?.let { read(it, key) }

    /**
     * A JSON null counts as absent rather than being read as text, so getValue goes on to the
     * `configuration` object.
     */
    private fun read(json: JSONObject, key: String): String? =
        if (json.has(key) && !json.isNull(key)) json.optString(key) else null

    /** The setting under [key], or [default] when the entry does not have it. */
    fun optValue(key: String, default: String): String = getValue(key) ?: default

    companion object {
        /** The configuration used for the marketplace adapter when the server lists none. */
        @JvmStatic
        val marketplaceAdapterJson: JSONObject
            get() = JSONObject().put("name", Network.FYBERMARKETPLACE.canonicalName)
    }
}
