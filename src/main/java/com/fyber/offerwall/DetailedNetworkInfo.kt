package com.fyber.offerwall

/** [NetworkInfo] with the network's own details (e.g. its SDK version). */
class DetailedNetworkInfo(
    adUnitId: Int,
    name: String?,
    instanceId: String?,
    biddingFloor: Number?,
    status: Int?,
    val details: String?
) : NetworkInfo(adUnitId, name, instanceId, biddingFloor, status) {
    /**
     * Adds a "details" key to the base map; a null details is still included.
     */
    override fun toMap(): Map<String, *> = super.toMap() + ("details" to details)
}
