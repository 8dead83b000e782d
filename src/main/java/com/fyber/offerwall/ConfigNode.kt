package com.fyber.offerwall

import org.json.JSONObject

/** A [ConfigMap] holding one JSON object's entries. */
class ConfigNode private constructor() : ConfigMap() {
    companion object {
        @JvmStatic
        fun at(json: JSONObject): ConfigNode = ConfigNode().apply { putAll(json) }
    }
}

/** Screenshot policies of one network: its JSON entries, falling back to [defaults]. */
class ScreenshotTypePolicies private constructor() : ConfigMap() {
    object Factory {
        fun create(json: JSONObject, defaults: ScreenshotTypePolicies?): ScreenshotTypePolicies =
            ScreenshotTypePolicies().apply {
                putAll(json)
                // A key missing from json is looked up in defaults; with null defaults there is no
                // fallback.
                defaults?.let { setDefaultValueProvider(it) }
            }
    }
}
