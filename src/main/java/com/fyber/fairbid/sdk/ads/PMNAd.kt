package com.fyber.fairbid.sdk.ads

import org.json.JSONObject

/** A programmatic network's winning bid from the auction: the `pmn` object and its markup. */
class PMNAd(val json: JSONObject) {
    val markup: String? = json.optString("markup").takeIf { it.isNotEmpty() }

    override fun toString(): String = "PMNAd{markup=${markup?.take(32)}}"

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject?): PMNAd? = json?.let { PMNAd(it) }
    }
}
