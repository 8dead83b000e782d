/*
 * Records a successful auction: the winning programmatic ad, the networks that took part, the
 * auction data, and the start and end times, with options taken from that data.
 */
package com.fyber.offerwall

import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.sdk.ads.PMNAd

class AuctionSuccess(
    val pmnAd: PMNAd,
    val programmaticNetworks: List<NetworkModel>,
    durationStart: Long,
    durationEnd: Long,
    val auctionData: AuctionData
) : BaseTimedResult(durationStart, durationEnd, auctionData, 0) {

    override fun getOptions() = auctionData
}
