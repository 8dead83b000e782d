package com.fyber.fairbid.mediation.display

import com.fyber.fairbid.internal.Constants
import com.fyber.offerwall.ConfigMap
import com.fyber.offerwall.FrequencyCap
import com.fyber.offerwall.FrequencyCapper
import org.json.JSONObject

/**
 * One network instance of an ad unit's waterfall (or the exchange instance of a marketplace
 * fill). [networkType]: 1 traditional, 3 exchange, 4 non-traditional; programmatic instances
 * are flagged apart.
 */
class NetworkModel(
    val name: String,
    val networkId: Int,
    val adType: Constants.AdType,
    val networkType: Int,
    val adUnitId: Int,
    val instanceId: String,
    val frequencyCaps: List<FrequencyCap>,
    val instanceData: Map<String, Any?>,
    val cpm: Double,
    val pricingValue: Double,
    val bidFloor: Double,
    val bidCeiling: Double,
    val settings: ConfigMap,
    val hybridSetup: Int,
    private val programmatic: Boolean = false
) {
    /**
     * Set only at construction (fromJson reads `programmatic`); it is never derived from
     * networkType.
     */
    fun isProgrammatic(): Boolean = programmatic

    /** The kind of instance: [TRADITIONAL], [PROGRAMMATIC], [EXCHANGE] or [NON_TRADITIONAL]. */
    val instanceKind: Int
        get() = if (programmatic) PROGRAMMATIC else networkType

    /** Whether one of the instance's caps is reached. */
    fun isCapped(capper: FrequencyCapper): Boolean = frequencyCaps.any { it.isCapped(networkId, capper) }

    /**
     * Only the value 1 counts; fromJson stores 1 or 0 from the boolean `is_hybrid_setup`.
     */
    val isHybridSetup: Boolean
        get() = hybridSetup == 1

    /**
     * Seconds from the instance's `fetch_timeout` setting, 10 when the setting is absent or null.
     */
    fun fetchTimeoutSeconds(): Int = settings.get("fetch_timeout", DEFAULT_FETCH_TIMEOUT) ?: DEFAULT_FETCH_TIMEOUT

    /**
     * When `load_timeout` is not set, this falls back to the same 10-second default as the fetch
     * timeout.
     */
    fun getLoadTimeoutSeconds(): Int = settings.get("load_timeout", DEFAULT_FETCH_TIMEOUT) ?: DEFAULT_FETCH_TIMEOUT

    /** The instance's status as the configuration gives it; -1 when it gives none. */
    val status: Int
        get() = settings.get("status", -1) ?: -1

    /** The seconds this instance's (traditional network's) fetch may take. */
    val tmnTimeout: Int
        get() = fetchTimeoutSeconds()

    override fun toString(): String = "NetworkModel{name=$name, instanceId=$instanceId, type=$networkType, cpm=$cpm}"

    companion object {
        const val TRADITIONAL = 1
        const val PROGRAMMATIC = 2
        const val EXCHANGE = 3
        const val NON_TRADITIONAL = 4
        private const val DEFAULT_FETCH_TIMEOUT = 10

        /**
         * An instance from the configuration: `network_name` (or `name`), `instance_id`,
         * `network_type`, `programmatic`, `cpm`, `pricing_value`, `instance_data`, `is_hybrid_setup`
         * and its own `configuration`.
         */
        @JvmStatic
        fun fromJson(json: JSONObject, adType: Constants.AdType, adUnitId: Int, settings: ConfigMap): NetworkModel {
            // `instance_data` is copied key by key into a new map, and an absent object gives an
            // empty map.
            val data = HashMap<String, Any?>()
            json.optJSONObject("instance_data")?.let { d -> d.keys().forEach { data[it] = d.opt(it) } }
            // `network_name` wins, and `name` is read only when it is absent or empty; getString
            // throws JSONException if that is missing too. A missing `id` gives -1, a missing
            // `network_type` means traditional, and bid floor and ceiling start at 0.0.
            return NetworkModel(
                json.optString("network_name").ifEmpty { json.getString("name") }, json.optInt("id", -1), adType,
                json.optInt("network_type", TRADITIONAL), adUnitId, json.optString("instance_id"),
                FrequencyCap.fromJsonArray(json.optJSONArray("frequency_caps"), FrequencyCapper.Scope.NETWORK),
                data, json.optDouble("cpm", 0.0), json.optDouble("pricing_value", 0.0),
                0.0, 0.0, settings, if (json.optBoolean("is_hybrid_setup")) 1 else 0, json.optBoolean("programmatic")
            )
        }
    }
}
