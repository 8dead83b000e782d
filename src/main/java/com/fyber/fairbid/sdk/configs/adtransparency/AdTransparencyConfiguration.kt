package com.fyber.fairbid.sdk.configs.adtransparency

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.Network
import org.json.JSONException
import org.json.JSONObject

/**
 * The configuration's `ad_transparency_configuration` section: per network and ad type, whether
 * ad metadata is reported (`metadata`) and screenshots are taken (`screenshots`), e.g.
 * `{"metadata": {"UnityAds": {"interstitial": true}}, "screenshots": {...}}`.
 */
class AdTransparencyConfiguration @Throws(JSONException::class) constructor(json: JSONObject?) {
    val json: JSONObject = json ?: JSONObject()

    val metadata = MetadataConfiguration(this.json.optJSONObject("metadata"))

    val screenshots = ScreenshotsConfiguration(this.json.optJSONObject("screenshots"))

    class MetadataConfiguration(private val json: JSONObject?) {
        /** Whether metadata is reported for the network's ads of [adType] (not unless configured). */
        fun forNetworkAndFormat(network: Network, adType: Constants.AdType): Boolean =
            lookup(json, network, adType) as? Boolean ?: false
    }

    class ScreenshotsConfiguration(private val json: JSONObject?) {
        class Policy(val enabled: Boolean)

        fun policyFor(network: Network, adType: Constants.AdType): Policy =
            Policy(lookup(json, network, adType) as? Boolean ?: false)
    }

    companion object {
        @JvmStatic
        val defaultConfiguration = AdTransparencyConfiguration(null)

        private fun lookup(json: JSONObject?, network: Network, adType: Constants.AdType): Any? =
            json?.optJSONObject(network.canonicalName)?.opt(adType.name.lowercase())
    }
}
