package com.fyber.offerwall

import org.json.JSONObject

/**
 * Map of [String] keys to [ConfigNode]s parsed from the entries of a [JSONObject].
 * @param defaultValueProvider set as the default value provider of this map.
 */
internal class DefaultedJsonMap(jsonObject: JSONObject?, defaultValueProvider: FallbackValueProvider) : ConfigMap() {

    init {
        setDefaultValueProvider(defaultValueProvider)
        // A null jsonObject leaves the map empty, so every lookup falls to the default provider.
        // Each value must itself be a JSONObject, or getJSONObject throws.
        jsonObject?.let {
            it.keys()?.forEach { key ->
                put(key, ConfigNode.at(it.getJSONObject(key)))
            }
        }
    }

    /**
     * static constructor for [DefaultedJsonMap]
     */
    companion object Factory {
        /**
         * create and initialize a [DefaultedJsonMap] with a json object and default value provider.
         */
        fun create(jsonObject: JSONObject?, default: FallbackValueProvider): DefaultedJsonMap =
            DefaultedJsonMap(jsonObject, default)
    }
}
