package com.fyber.fairbid.sdk.configs.adtransparency

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.Network
import com.fyber.offerwall.JsonDefaultMap
import com.fyber.offerwall.ScreenshotTypePolicies
import com.fyber.offerwall.ScreenshotFormat
import org.json.JSONException
import org.json.JSONObject

/**
 * The configuration's `ad_transparency_configuration` section: per network and ad type, whether
 * ad metadata is reported (`metadata`) and screenshots are taken (`screenshots`), e.g.
 * `{"metadata": {"UnityAds": {"interstitial": true}}, "screenshots": {"defaults": {"format": "jpg",
 * "quality": 80, "size": 0, "delay": 1000}, "networks": {"UnityAds": {"interstitial": true}}}}`.
 */
class AdTransparencyConfiguration @Throws(JSONException::class) constructor(json: JSONObject?) {
    /**
     * A null section reads as empty: metadata is off for every network and screenshots use the
     * fallbacks.
     */
    val json: JSONObject = json ?: JSONObject()

    val metadata = MetadataConfiguration(this.json.optJSONObject("metadata"))

    val screenshots = ScreenshotsConfiguration(this.json.optJSONObject("screenshots"))

    /**
     * A value that is not a boolean under a network's ad type counts as off.
     */
    class MetadataConfiguration(private val json: JSONObject?) {
        /** Whether metadata is reported for the network's ads of [adType] (not unless configured). */
        fun forNetworkAndFormat(network: Network, adType: Constants.AdType): Boolean =
            lookup(json, network, adType) as? Boolean ?: false
    }

    /**
     * Screenshot settings of each network under `networks` (the ad types switched on, and `format`
     * png|jpg, `quality` 0-100, `size` of the shorter side in pixels (0: as captured), `delay` in ms
     * after the impression or click), each setting falling back to `defaults`.
     */
    class ScreenshotsConfiguration @Throws(JSONException::class) constructor(json: JSONObject?) {
        class Policy(val enabled: Boolean, val format: String, val quality: Int, val size: Int, val delayMillis: Long)

        /**
         * Without `defaults`, the policy is empty and the fallbacks apply: jpg, quality 80, size
         * 0, delay 1000 ms.
         */
        private val defaults = ScreenshotTypePolicies.Factory.create(json?.optJSONObject("defaults") ?: JSONObject(), null)

        private val networks = JsonDefaultMap.Factory.create(json?.optJSONObject("networks"), defaults)

        fun policyFor(network: Network, adType: Constants.AdType): Policy {
            /**
             * A network with no entry takes the defaults as they are, so its ad types are on only
             * if the defaults switch them on.
             */
            val policies = networks.get<ScreenshotTypePolicies>(network.canonicalName) ?: defaults
            /**
             * `== true` turns a missing or null ad-type switch into false.
             */
            return Policy(
                policies.get(adType.name.lowercase(), false) == true,
                policies.get("format", "jpg")!!,
                policies.get<Number>("quality", 80)!!.toInt(),
                policies.get<Number>("size", 0)!!.toInt(),
                policies.get<Number>("delay", 1000)!!.toLong()
            )
        }

        /** The defaults' format, quality and size per ad type. */
        internal val defaultFormat: ScreenshotFormat =
            ScreenshotFormat.fromExtension(defaults.get("format", "jpg")!!) ?: ScreenshotFormat.JPEG

        val defaultQuality: Int = defaults.get<Number>("quality", 80)!!.toInt()

        /**
         * Built from the defaults' size only.
         */
        val adTypePolicies = AdTypePolicies(CapturePolicy(defaults.get<Number>("size", 0)!!.toInt()))

        class CapturePolicy(val size: Int)

        /**
         * Interstitial, rewarded and banner all hold the same CapturePolicy instance.
         */
        class AdTypePolicies(capture: CapturePolicy) {
            val interstitial = capture
            val rewarded = capture
            val banner = capture
        }
    }

    companion object {
        @JvmStatic
        val defaultConfiguration = AdTransparencyConfiguration(null)

        /**
         * Keys are the network's canonical name, then the lower-case ad type name, e.g.
         * `interstitial`.
         */
        private fun lookup(json: JSONObject?, network: Network, adType: Constants.AdType): Any? =
            json?.optJSONObject(network.canonicalName)?.opt(adType.name.lowercase())
    }
}
