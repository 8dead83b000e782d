/*
 * Builds a config map of ScreenshotTypePolicies keyed by the JSON's top-level keys, each entry
 * parsed with defaults as its fallback. The same defaults back the map's default value provider. A
 * null json leaves the map with only that provider.
 */
package com.fyber.offerwall

import org.json.JSONObject

class JsonDefaultMap(
        json: JSONObject?,
        val defaults: ScreenshotTypePolicies
) : ConfigMap() {

    object Factory {
        fun create(json: JSONObject?, default: ScreenshotTypePolicies): JsonDefaultMap {
            return JsonDefaultMap(json, default)
        }
    }

    init {
        setDefaultValueProvider(FallbackValueProvider(defaults))

        json?.let {
            it.keys()?.let { keys ->
                while (keys.hasNext()) {
                    val key = keys.next()
                    (it.getJSONObject(key)
                        .let { json -> ScreenshotTypePolicies.Factory.create(json, defaults) })
                        .let { defaultValueInstance -> this.put(key, defaultValueInstance) }
                }
            }
        }
    }

}
