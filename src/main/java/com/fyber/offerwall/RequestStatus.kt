package com.fyber.offerwall

/** The state of a test-suite instance row: its last request on the placement screen. */
internal enum class RequestStatus {
    /**
     * Request outcomes are listed first, then load outcomes.
     */
    IDLE, NOT_REQUESTED, REQUESTING, FILL, NO_FILL, TIMEOUT, SKIPPED, CAPPED, ADAPTER_ERROR, UNSUPPORTED_AD_TYPE,
    LOADING, LOAD_SUCCESS, LOAD_FAILURE, LOAD_TIMEOUT, UNKNOWN_ERROR
}
