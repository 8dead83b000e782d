/*
 * Each constant pairs one start-failure cause with a readable description; UNKNOWN is there for
 * causes the others do not name.
 */
package com.fyber.offerwall

/** Why an adapter did not start. */
enum class AdapterErrorCode(val description: String) {
    ADAPTER_NOT_FOUND("The adapter is not in the build"),
    SDK_NOT_FOUND("The network's SDK is not available"),
    INVALID_APS_META_DATA("The APS metadata is invalid"),
    NOT_CONFIGURED("The network's credentials are missing"),
    START_FAILED("The network's SDK failed to start"),
    START_TIMEOUT("The network's SDK did not start in time"),
    UNKNOWN("Unknown error")
}
