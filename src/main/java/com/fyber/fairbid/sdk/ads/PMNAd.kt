package com.fyber.fairbid.sdk.ads

import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkInfo
import org.json.JSONException
import org.json.JSONObject

/** A programmatic network's winning bid from the auction: the `pmn` object and its markup. */
class PMNAd(val json: JSONObject) {
    /**
     * An absent or empty `markup` becomes null.
     */
    val markup: String? = json.optString("markup").takeIf { it.isNotEmpty() }

    /** The winning programmatic network (`pmn_id`). */
    val pmnId: String = json.optString("pmn_id")

    /** The request's entry for the winning network, when it sent one. */
    var networkInfo: ProgrammaticNetworkInfo? = null
        private set

    override fun toString(): String = "PMNAd{markup=${markup?.take(32)}}"

    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject?): PMNAd? = json?.let { PMNAd(it) }

        /**
         * The ad of a programmatic answer: its `pmn` object (which must name the network in
         * `pmn_id`) with the answer's [markup] and [price], matched to the request's bids.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun fromJson(markup: String, pmnJson: JSONObject, price: Double, programmaticNetworks: List<ProgrammaticNetworkInfo>): PMNAd {
            // Works on a parsed copy, so the caller's pmnJson does not get the added `markup` and
            // `price`.
            val json = JSONObject(pmnJson.toString()).put("markup", markup).put("price", price)
            // Throws JSONException when `pmn_id` is missing.
            val pmnId = json.getString("pmn_id")
            // The first bid whose programmaticName equals pmn_id, or null when none matches.
            return PMNAd(json).apply { networkInfo = programmaticNetworks.firstOrNull { it.programmaticName == pmnId } }
        }
    }
}
