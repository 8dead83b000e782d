package com.fyber.offerwall

/** A yes/no answer that may be unknown ([value] null). */
enum class IntegrationStatus(val value: Boolean?) {
    TRUE(true), FALSE(false), UNKNOWN(null)
}
