/*
 * A timed auction result that carries the marketplace bid response and exposes its auction data as
 * the options.
 */
package com.fyber.offerwall

class MarketplaceAuctionData(
    val marketplaceAuctionResponse: BidResponse,
    startTimeMillis: Long,
    endTimeMillis: Long,
    auctionData: AuctionData
) : BaseTimedResult(startTimeMillis, endTimeMillis, auctionData, 0) {

    override fun getOptions(): AuctionData = options
}
