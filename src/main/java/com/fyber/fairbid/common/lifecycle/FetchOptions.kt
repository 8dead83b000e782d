/*
 * Holds the parameters of one fetch request, copied once from a mutable Builder into read-only
 * fields at build(). The builder's setters return the builder so calls can be chained, and some
 * setters are aliases of others. Setting a bid also marks the load as an auction load, which makes
 * shouldDiscardCache() return true.
 */
package com.fyber.fairbid.common.lifecycle

import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.sdk.ads.PMNAd
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.offerwall.BidResponse
import com.fyber.offerwall.ScreenUtils

/**
 * What a network fetch asks for: the network and instance, the ad type and placement, and for
 * auction loads the programmatic ad ([pmnAd]) or the exchange bid ([getMarketplaceAuctionResponse]).
 */
class FetchOptions(builder: Builder) {
    val networkName: String = builder.networkName
    val adType: Constants.AdType = builder.adType
    /**
     * Empty when the builder was never given an instance id.
     */
    val networkInstanceId: String = builder.instanceId
    val placement: Placement? = builder.placement
    val pmnAd: PMNAd? = builder.pmnAd
    val isPmnLoad: Boolean = builder.auctionLoad
    val isHybridSetup: Boolean = builder.hybridSetup
    val requestId: String? = builder.requestId
    val screenUtils: ScreenUtils? = builder.screenUtils
    val internalBannerOptions: InternalBannerOptions? = builder.internalBannerOptions
    private val bid: BidResponse? = builder.bid

    /**
     * False when no ScreenUtils was given.
     */
    val isTablet: Boolean
        get() = screenUtils?.isTablet ?: false

    fun getMarketplaceAuctionResponse(): BidResponse? = bid

    /** Auction loads bring their own ad, so a cached one must not be reused. */
    fun shouldDiscardCache(): Boolean = isPmnLoad

    override fun toString(): String = "FetchOptions{network=$networkName, adType=$adType, instance=$networkInstanceId, pmn=$isPmnLoad}"

    /**
     * networkName, adType and screenUtils are fixed at construction; every other field stays
     * empty, null or false until it is set.
     */
    class Builder(val networkName: String, val adType: Constants.AdType, val screenUtils: ScreenUtils?) {
        var instanceId: String = ""
        var placement: Placement? = null
        var pmnAd: PMNAd? = null
        var auctionLoad = false
        var hybridSetup = false
        var requestId: String? = null
        var bid: BidResponse? = null
        var internalBannerOptions: InternalBannerOptions? = null

        fun networkInstanceId(id: String): Builder = apply { instanceId = id }
        fun setAdInstanceId(id: String): Builder = networkInstanceId(id)
        fun setPlacement(placement: Placement?): Builder = apply { this.placement = placement }
        fun pmnAd(ad: PMNAd?): Builder = apply { pmnAd = ad }
        fun setAuctionLoad(load: Boolean): Builder = apply { auctionLoad = load }
        /**
         * A null argument is stored as false.
         */
        fun setHybridSetup(hybrid: Boolean?): Builder = apply { hybridSetup = hybrid ?: false }
        fun setRequestId(id: String?): Builder = apply { requestId = id }
        /**
         * Giving a bid forces auctionLoad to true, and only a later setAuctionLoad(false) clears
         * it, so the order of these two calls matters.
         */
        fun setBid(bid: BidResponse): Builder = apply { this.bid = bid; auctionLoad = true }
        fun withBannerOptions(options: InternalBannerOptions?): Builder = apply { internalBannerOptions = options }
        fun setBannerOptions(options: InternalBannerOptions?): Builder = withBannerOptions(options)
        /**
         * Each build() copies the builder's current values, so changing the builder afterwards
         * does not alter FetchOptions that were already built.
         */
        fun build(): FetchOptions = FetchOptions(this)
    }

    companion object {
        @JvmStatic
        fun builder(networkName: String, adType: Constants.AdType, screenUtils: ScreenUtils?): Builder =
            Builder(networkName, adType, screenUtils)
    }
}
