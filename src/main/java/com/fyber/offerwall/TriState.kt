package com.fyber.offerwall

/** A yes/no answer that may be undefined ([booleanValue] null). */
enum class TriState(val booleanValue: Boolean?) {
    /**
     * UNDEFINED maps to null, so callers must null-check booleanValue and not unbox it.
     */
    TRUE(true), FALSE(false), UNDEFINED(null)
}
