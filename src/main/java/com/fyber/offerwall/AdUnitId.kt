package com.fyber.offerwall

/** The `network_info` section of an event known only by its ad unit. */
class AdUnitId(val adUnitId: Int) : InterceptorReportSource {
    /**
     * Only the ad unit id is sent; there are no instance or network fields.
     */
    override fun toMap(): Map<String, *> = mapOf("ad_unit_id" to adUnitId)
}
