package com.fyber.offerwall

import org.json.JSONObject

/**
 * The SDK-wide settings of one ad type (`sdk_configuration.interstitial`, `.rewarded`, `.banner`).
 */
open class AdTypeConfiguration(json: JSONObject?) : ConfigMap() {
    /**
     * The section's entries are loaded once, at construction. Nothing here reloads them later.
     */
    init {
        putAll(json)
    }
}

/** The SDK-wide banner settings. */
class BannerConfiguration(json: JSONObject?) : AdTypeConfiguration(json)

/** The `sdk_configuration.user_sessions` settings. */
class UserSessionsConfiguration(json: JSONObject?) : ConfigMap() {
    /**
     * Loaded once, at construction, like the ad type settings.
     */
    init {
        putAll(json)
    }
}

/** Event switches: `enabled` and one `"<event id>" = false` per disabled event. */
class EventsConfiguration : ConfigMap()
