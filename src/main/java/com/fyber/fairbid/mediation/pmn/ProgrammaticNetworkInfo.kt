package com.fyber.fairbid.mediation.pmn

/**
 * A programmatic network's entry in an auction request (`pmn_bids`): the network, its bidder
 * name and app id, the instance ([placementId]), the bid token ([sessionId]) and instance data.
 */
data class ProgrammaticNetworkInfo(
    val name: String,
    val programmaticName: String?,
    val appId: String?,
    val placementId: String?,
    val sessionId: String?,
    val instanceData: Map<String, Any?>
)
