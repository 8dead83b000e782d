package com.fyber.offerwall

/**
 * The 0 passed to the base is fixed for every marketplace auction result.
 */
internal class MarketplaceAuctionData(
    val marketplaceAuctionResponse: MarketplaceAuctionResponse,
    startTimeMillis: Long,
    endTimeMillis: Long,
    auctionData: AuctionData
) : BaseTimedResult(startTimeMillis, endTimeMillis, auctionData, 0) {

    /**
     * Exposes the same auctionData given to the base, typed as AuctionData.
     */
    override val options: AuctionData = auctionData
}
