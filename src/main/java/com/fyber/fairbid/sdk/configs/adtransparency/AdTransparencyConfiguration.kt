package com.fyber.fairbid.sdk.configs.adtransparency

import org.json.JSONException
import org.json.JSONObject

/**
 * The configuration's `ad_transparency_configuration` section, kept as sent.
 */
class AdTransparencyConfiguration @Throws(JSONException::class) constructor(json: JSONObject?) {
    val json: JSONObject = json ?: JSONObject()

    companion object {
        @JvmStatic
        val defaultConfiguration = AdTransparencyConfiguration(null)
    }
}
