package com.fyber.fairbid.sdk.placements

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.offerwall.AdUnit
import com.fyber.offerwall.SdkConfiguration
import com.fyber.offerwall.FrequencyCap
import com.fyber.offerwall.FrequencyCapper
import com.fyber.offerwall.NetworksConfiguration
import com.fyber.offerwall.configurationFor
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * A placement the app shows ads in: its numeric [id], [adType] and [adUnits] (the first is the
 * one requested), and whether a no-fill auction may fall back to the mediation winner or to the
 * exchange.
 */
class Placement(
    val id: Int,
    val name: String,
    val adType: Constants.AdType,
    val adUnits: List<AdUnit>,
    private val mediationFallback: Boolean,
    private val exchangeFallback: Boolean,
    private val frequencyCaps: List<FrequencyCap> = emptyList(),
    /** A banner placement of medium rectangles (300x250). */
    val isMrec: Boolean = false
) {
    /** Whether one of the placement's caps is reached. */
    fun isCapped(capper: FrequencyCapper): Boolean = frequencyCaps.any { it.isCapped(id, capper) }

    /**
     * Falls back to AdUnit.DUMMY_AD_UNIT when the placement has no ad units, so callers always get
     * a unit.
     */
    val defaultAdUnit: AdUnit
        get() = adUnits.firstOrNull() ?: AdUnit.DUMMY_AD_UNIT

    fun canFallbackToMediation(): Boolean = mediationFallback

    fun canFallbackToExchange(): Boolean = exchangeFallback

    override fun toString(): String = "Placement{id=$id, name=$name, adType=$adType}"

    companion object {
        /**
         * Id -1, no ad units, and both fallbacks off; getPlacementForId returns it for ids not in
         * the configuration.
         */
        @JvmField
        val DUMMY_PLACEMENT = Placement(-1, "", Constants.AdType.UNKNOWN, emptyList(), false, false)

        /**
         * The `placements` array, by id. An entry that cannot be read is logged and left out.
         * Fields: `id`, `name`, `ad_type` (interstitial/rewarded/banner), `mediation_fallback`,
         * `exchange_fallback`, `frequency_caps` and `ad_units` (see [AdUnit.fromJson]).
         */
        @JvmStatic
        fun fromJsonArray(json: JSONArray?, sdkConfig: SdkConfiguration, networks: NetworksConfiguration): Map<Int, Placement> {
            // Keeps the array's order. A repeated id keeps its first position but takes the later
            // entry.
            val placements = LinkedHashMap<Int, Placement>()
            for (i in 0 until (json?.length() ?: 0)) {
                // Errors are caught per entry: a missing field (JSONException) or an unknown
                // `ad_type` (IllegalArgumentException from valueOf) drops only that placement.
                try {
                    // json is not null here, because the loop runs zero times for a null array.
                    val placement = fromJson(json!!.getJSONObject(i), sdkConfig, networks)
                    placements[placement.id] = placement
                } catch (e: JSONException) {
                    Logger.error("Placement - Failed to read placement: " + json?.opt(i), e)
                } catch (e: IllegalArgumentException) {
                    Logger.error("Placement - Failed to read placement: " + json?.opt(i), e)
                }
            }
            return placements
        }

        private fun fromJson(json: JSONObject, sdkConfig: SdkConfiguration, networks: NetworksConfiguration): Placement {
            // Upper-cased with Locale.ROOT so that `interstitial` matches INTERSTITIAL whatever
            // the device locale.
            val adType = Constants.AdType.valueOf(json.getString("ad_type").uppercase(Locale.ROOT))
            val defaults = sdkConfig.configurationFor(adType)
            val units = json.optJSONArray("ad_units")
            // A missing `ad_units` gives an empty list. A unit that cannot be read fails the whole
            // placement.
            val adUnits = (0 until (units?.length() ?: 0)).map {
                AdUnit.fromJson(units!!.getJSONObject(it), adType, defaults, networks)
            }
            // `id` and `ad_type` are required. Both fallbacks are on unless the entry switches
            // them off.
            return Placement(json.getInt("id"), json.optString("name"), adType, adUnits,
                json.optBoolean("mediation_fallback", true), json.optBoolean("exchange_fallback", true),
                FrequencyCap.fromJsonArray(json.optJSONArray("frequency_caps"), FrequencyCapper.Scope.PLACEMENT),
                json.optBoolean("is_mrec", false))
        }
    }
}
