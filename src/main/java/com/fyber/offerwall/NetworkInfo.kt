package com.fyber.offerwall

/** The network instance an event is about (its `network_info` section). */
open class NetworkInfo(
    val adUnitId: Int,
    val name: String?,
    val instanceId: String?,
    val biddingFloor: Number?,
    val status: Int?
) : InterceptorReportSource {
    /**
     * linkedMapOf keeps this key order in the report, and null values stay as entries rather than
     * being dropped.
     */
    override fun toMap(): Map<String, *> = linkedMapOf(
        "ad_unit_id" to adUnitId,
        EventNetworkName.PARAM_NETWORK_NAME to name,
        "instance_id" to instanceId,
        "bidding_floor" to biddingFloor,
        "status" to status
    )
}
