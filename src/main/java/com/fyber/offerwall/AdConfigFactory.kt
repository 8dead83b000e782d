package com.fyber.offerwall

import org.json.JSONObject

/**
 * A [ConfigMap] of one JSON object's entries, as sent (per ad type, per ad unit or per network
 * instance configuration).
 */
class AdConfigFactory : ConfigMap() {
    companion object {
        /** Defaults for instances built by the SDK itself. */
        @JvmField
        val DEFAULT = AdConfigFactory()

        /** Settings of the exchange instance made for a marketplace fill. */
        @JvmField
        val EXCHANGE = AdConfigFactory()

        @JvmStatic
        fun create(json: JSONObject?): AdConfigFactory = AdConfigFactory().apply { putAll(json) }
    }
}

/** Copies the entries of [json] (if any) into this map. */
internal fun ConfigMap.putAll(json: JSONObject?) {
    // JSONObject.NULL is stored as a plain null. Other values, nested objects included, are stored
    // as opt returns them.
    json?.keys()?.forEach { key -> put(key, json.opt(key)?.takeUnless { it == JSONObject.NULL }) }
}
