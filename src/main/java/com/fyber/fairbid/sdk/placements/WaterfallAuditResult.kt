package com.fyber.fairbid.sdk.placements

import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.offerwall.AdUnit

/**
 * The waterfall of one request, audited: every instance's result, by price, and the [winner]
 * (the best that filled), between [startTime] and [timestamp].
 */
class WaterfallAuditResult @JvmOverloads constructor(
    val placement: Placement,
    val adUnit: AdUnit,
    val mediationRequest: MediationRequest,
    val winner: NetworkResult?,
    val startTime: Long,
    val timestamp: Long,
    val networkResults: List<NetworkResult> = emptyList()
) {
    /** An audit made before any network was asked (e.g. for the exchange fallback's auction). */
    constructor(placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, startTime: Long, timestamp: Long) :
        this(placement, adUnit, mediationRequest, null, startTime, timestamp)

    /** The last result (the winner, else the last asked). */
    val networkResult: NetworkResult?
        get() = winner ?: networkResults.lastOrNull()
}
