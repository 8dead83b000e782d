/*
 * Holds one network instance's fetch outcome in a request, built through Builder: the fetch
 * result, model, adapter and request id are fixed when the builder is made, the price and creative
 * facts have optional setters, and build() copies all of them into read-only fields.
 */
package com.fyber.fairbid.mediation

import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel
import java.util.UUID

/** One network instance's fetch outcome in a request, with its price and creative facts. */
class NetworkResult private constructor(builder: Builder) {
    val fetchResult: FetchResult = builder.fetchResult
    val networkModel: NetworkModel = builder.networkModel
    val networkAdapter: NetworkAdapter? = builder.networkAdapter
    val requestId: String? = builder.requestId
    val cpm: Double = builder.cpm
    val pricingValue: Double = builder.pricingValue
    val demandSource: String? = builder.demandSource
    val advertiserDomain: String? = builder.advertiserDomain
    val creativeId: String? = builder.creativeId
    val campaignId: String? = builder.campaignId
    val extraInstanceData: Map<String, Any?> = builder.extraInstanceData
    /**
     * A fresh random id for each result, so every built result gets its own impression id, even
     * when two come from the same builder.
     */
    val impressionId: String = UUID.randomUUID().toString()

    override fun toString(): String = "NetworkResult{${networkModel.name}/${networkModel.instanceId}, $fetchResult, cpm=$cpm}"

    class Builder(
        internal val fetchResult: FetchResult,
        internal val networkModel: NetworkModel,
        internal val networkAdapter: NetworkAdapter?,
        internal val requestId: String?
    ) {
        /**
         * cpm and pricingValue start as the model's own values; setCpm and setPricingValue replace
         * them.
         */
        internal var cpm = networkModel.cpm
        internal var pricingValue = networkModel.pricingValue
        internal var demandSource: String? = null
        internal var advertiserDomain: String? = null
        internal var creativeId: String? = null
        internal var campaignId: String? = null
        /**
         * Empty by default, so extraInstanceData is never null; a map passed to the setter is kept
         * as given.
         */
        internal var extraInstanceData: Map<String, Any?> = emptyMap()

        fun setCpm(cpm: Double): Builder = apply { this.cpm = cpm }
        fun setPricingValue(value: Double): Builder = apply { pricingValue = value }
        fun setDemandSource(source: String?): Builder = apply { demandSource = source }
        fun setAdvertiserDomain(domain: String?): Builder = apply { advertiserDomain = domain }
        fun setCreativeId(id: String?): Builder = apply { creativeId = id }
        fun setCampaignId(id: String?): Builder = apply { campaignId = id }
        fun setExtraInstanceData(data: Map<String, Any?>): Builder = apply { extraInstanceData = data }
        /**
         * Each call makes a new result from the builder's current values, so the builder can be
         * reused.
         */
        fun build(): NetworkResult = NetworkResult(this)
    }
}
