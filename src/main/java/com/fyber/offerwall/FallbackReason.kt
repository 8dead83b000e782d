package com.fyber.offerwall

/** Why a request fell back from its primary fill strategy. */
enum class FallbackReason(val text: String) {
    EXCHANGE_FALLBACK("exchange_fallback")
}
