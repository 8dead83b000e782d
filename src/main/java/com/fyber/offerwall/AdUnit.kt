package com.fyber.offerwall

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.display.NetworkModel
import org.json.JSONObject

/**
 * One ad unit of a placement: its auction [url] (empty: waterfall only), its settings
 * ([configuration], falling back to the ad type's SDK-wide settings), its waterfall [networks]
 * and what to do when the auction has no fill ([fallbackMode]).
 */
class AdUnit(
    val id: Int,
    val name: String,
    val adType: Constants.AdType,
    val url: String,
    val configuration: ConfigMap,
    val networks: List<NetworkModel>,
    val fallbackMode: FallbackMode,
    val allowPreloading: Boolean,
    val requestSettings: RequestSettings?,
    val frequencyCaps: List<FrequencyCap> = emptyList()
) {
    /** A server override of the auto-request flag (null: use the SDK's). */
    class RequestSettings(val autoRequestEnabled: Boolean?)

    /**
     * Only the id, name and url are printed, so settings and networks stay out of logs.
     */
    override fun toString(): String = "AdUnit{id=$id, name=$name, url=$url}"

    companion object {
        /**
         * Placeholder unit: id -1, UNKNOWN ad type, empty url (waterfall only), no networks and
         * preloading off.
         */
        @JvmField
        val DUMMY_AD_UNIT = AdUnit(-1, "", Constants.AdType.UNKNOWN, "", AdConfigFactory(), emptyList(),
            FallbackMode.WATERFALL, false, null)

        /**
         * An ad unit from the configuration: `id`, `name`, `auction_url`, `fallback_mode`,
         * `allow_preloading`, `auto_request_enabled`, `configuration` and its `instances`
         * ([NetworkModel.fromJson]). Its settings fall back to [adTypeDefaults]; each
         * instance's settings fall back to its network's settings for [adType].
         */
        @JvmStatic
        fun fromJson(json: JSONObject, adType: Constants.AdType, adTypeDefaults: ConfigMap,
                     networks: NetworksConfiguration): AdUnit {
            val id = json.getInt("id")
            val configuration = AdConfigFactory.create(json.optJSONObject("configuration"))
            // The unit's own settings come first. Keys it lacks are looked up in the ad type
            // defaults.
            configuration.setDefaultValueProvider(adTypeDefaults)
            val models = ArrayList<NetworkModel>()
            // Instances are read from "instances", else from "networks". When neither is present,
            // the unit has no networks.
            val instances = json.optJSONArray("instances") ?: json.optJSONArray("networks")
            for (i in 0 until (instances?.length() ?: 0)) {
                val instance = instances!!.getJSONObject(i)
                val network: NetworkConfiguration =
                    networks.get(instance.optString("network_name").ifEmpty { instance.optString("name") }) ?: networks.networkConfig
                val settings = AdConfigFactory.create(instance.optJSONObject("configuration"))
                // The fallback is the network's section named after the enum constant, e.g.
                // "INTERSTITIAL". A network without that section gives no fallback.
                network.get<ConfigMap>(adType.name)?.let { settings.setDefaultValueProvider(it) }
                models.add(NetworkModel.fromJson(instance, adType, id, settings))
            }
            // An absent key gives null, so the SDK's own auto-request flag applies. A present key
            // gives its boolean.
            val autoRequest = if (json.has("auto_request_enabled")) json.optBoolean("auto_request_enabled") else null
            // "auction_url" wins over "url". A missing fallback_mode is parsed from an empty
            // string. allow_preloading defaults to true.
            return AdUnit(
                id, json.optString("name"), adType, json.optString("auction_url", json.optString("url")), configuration, models,
                FallbackModeParser.parseFallbackMode(json.optString("fallback_mode", "")),
                json.optBoolean("allow_preloading", true), RequestSettings(autoRequest),
                FrequencyCap.fromJsonArray(json.optJSONArray("frequency_caps"), FrequencyCapper.Scope.AD_UNIT)
            )
        }
    }
}
