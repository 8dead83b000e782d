package com.fyber.fairbid.sdk.configs.adtransparency

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.Network
import com.fyber.offerwall.ScreenshotTarget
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

    /**
     * Also how a screenshot is taken: `format` (png or jpg, the default), `quality` (0-100), the shorter side per ad
     * type (`size`, e.g. `{"interstitial": 540}`; 0 keeps the capture's) and the delay after the click (`delay_ms`).
     */
    class ScreenshotsConfiguration(private val json: JSONObject?) {
        class Policy(val enabled: Boolean, val reportSettings: Long)

        class CapturePolicy(val captureSettings: Int)

        class AdTypePolicies(size: JSONObject?) {
            val interstitial = CapturePolicy(size?.optInt("interstitial") ?: 0)
            val rewarded = CapturePolicy(size?.optInt("rewarded") ?: 0)
            val banner = CapturePolicy(size?.optInt("banner") ?: 0)
        }

        internal val imageSettings: ScreenshotTarget = ScreenshotTarget.fromExtension(json?.optString("format").orEmpty()) ?: ScreenshotTarget.JPEG

        val captureLimit: Int = json?.optInt("quality", 80) ?: 80

        val adTypePolicies = AdTypePolicies(json?.optJSONObject("size"))

        fun policyFor(network: Network, adType: Constants.AdType): Policy =
            Policy(lookup(json, network, adType) as? Boolean ?: false, json?.optLong("delay_ms") ?: 0L)
    }

    companion object {
        @JvmStatic
        val defaultConfiguration = AdTransparencyConfiguration(null)

        private fun lookup(json: JSONObject?, network: Network, adType: Constants.AdType): Any? =
            json?.optJSONObject(network.canonicalName)?.opt(adType.name.lowercase())
    }
}
