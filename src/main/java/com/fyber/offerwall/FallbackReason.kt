package com.fyber.offerwall

/** Why a request fell back from its primary fill strategy. */
enum class FallbackReason(val text: String) {
    /**
     * text is the value that is reported, so it must stay the same even if an entry is renamed.
     */
    EXCHANGE_FALLBACK("exchange_fallback"),
    NO_TMN_FILL("no_tmn_fill"),
    MARKETPLACE_DISABLED("marketplace_disabled"),
    NO_FILL("no_fill"),
    UNKNOWN("unknown"),
    EXCHANGE_FETCH_FAILURE("exchange_fetch_failure"),
    NETWORK_FETCH_FAILURE("network_fetch_failure")
}
