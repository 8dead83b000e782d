package com.fyber.offerwall

/**
 * Formats a log message with the ad type and placement name
 */
internal class PlacementRequestLogFormatter(private val owner: PlacementRequest) :
    (String) -> String {
    /**
     * Prefixes the ad type and placement name, e.g. "REWARDED - Home - message".
     */
    override fun invoke(message: String) = "${owner.placement.adType} - ${owner.placement.name} - $message"
}
