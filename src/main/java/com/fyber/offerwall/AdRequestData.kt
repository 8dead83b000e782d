/*
 * Carries one mediation request's ids and, for banners, its size and refresh option, flattened
 * into the map an event report includes.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.banner.BannerSize

/** The mediation request an event is about (its `request_data` section). */
class AdRequestData(
    val requestId: String,
    val mediationSessionId: String,
    val adType: Int,
    val placementId: Int,
    val bannerSize: BannerSize?,
    val bannerRefreshOption: String?
) : InterceptorReportSource {
    /**
     * Keys keep insertion order, and a null banner size or refresh option becomes a null value
     * rather than a missing key.
     */
    override fun toMap(): Map<String, *> = linkedMapOf(
        "request_id" to requestId,
        "mediation_session_id" to mediationSessionId,
        "ad_type" to adType,
        "placement_id" to placementId,
        "banner_size" to bannerSize?.name,
        "banner_refresh_option" to bannerRefreshOption
    )
}
