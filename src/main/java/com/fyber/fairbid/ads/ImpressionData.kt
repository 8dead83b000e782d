/*
 * Describes one ad impression as an interface: implementations supply the values, and jsonString
 * writes them into one JSON object with snake_case keys and enums written by name.
 */
package com.fyber.fairbid.ads

import org.json.JSONObject

/**
 * What is known about one ad impression: who paid and how much, which network rendered it, and
 * where it was shown.
 */
interface ImpressionData {

    /**
     * Written to JSON by its name, so PREDICTED gives "PREDICTED".
     */
    enum class PriceAccuracy { UNDISCLOSED, PREDICTED, PROGRAMMATIC }

    /**
     * JSONObject.put rejects a NaN or infinite double, so such a payout makes jsonString throw.
     */
    val netPayout: Double
    /**
     * JSONObject.put with a null value removes the key, so each null string here is left out of
     * jsonString instead of being written as null.
     */
    val currency: String?
    val priceAccuracy: PriceAccuracy
    val demandSource: String?
    val renderingSdk: String?
    val renderingSdkVersion: String?
    val networkInstanceId: String?
    val placementType: PlacementType
    val countryCode: String?
    val impressionId: String?
    val advertiserDomain: String?
    val creativeId: String?
    val campaignId: String?
    val impressionDepth: Int
    val variantId: String?

    /** The same values as one JSON object. */
    val jsonString: String
        get() = JSONObject()
            .put("net_payout", netPayout)
            .put("currency", currency)
            .put("price_accuracy", priceAccuracy.name)
            .put("demand_source", demandSource)
            .put("rendering_sdk", renderingSdk)
            .put("rendering_sdk_version", renderingSdkVersion)
            .put("network_instance_id", networkInstanceId)
            .put("placement_type", placementType.name)
            .put("country_code", countryCode)
            .put("impression_id", impressionId)
            .put("advertiser_domain", advertiserDomain)
            .put("creative_id", creativeId)
            .put("campaign_id", campaignId)
            .put("impression_depth", impressionDepth)
            .put("variant_id", variantId)
            .toString()
}
