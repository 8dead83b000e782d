package com.fyber.offerwall

/** Why an adapter cannot run on this device or build. */
enum class AdapterDisabledReason(val description: String) {
    /**
     * Each constant carries a fixed English description, separate from its name.
     */
    SDK_NOT_INTEGRATED("The network's SDK is not integrated"),
    MINIMUM_OS_REQUIREMENTS_NOT_MET("The OS version is below the network's minimum"),
    CLEAR_TEXT_PERMITTED_IS_FALSE("Clear text traffic is not permitted")
}
