package com.fyber.offerwall

/** The attribution headers of an auction answer, as an event's `auction_data` section. */
class AttributionHeaders(
    val adNetwork: String?,
    val adDomain: String?,
    val campaignId: String?,
    val creativeId: String?,
    val sessionId: String?
) : InterceptorReportSource {
    /**
     * Every key is always present, in this order, with null for headers the answer lacked.
     */
    override fun toMap(): Map<String, *> = linkedMapOf(
        "ad_network" to adNetwork,
        "ad_domain" to adDomain,
        "campaign_id" to campaignId,
        "creative_id" to creativeId,
        "session_id" to sessionId
    )
}
