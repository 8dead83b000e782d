package com.fyber.offerwall

/** The device/app params added to SDK start, fail and crash events. */
interface SystemParamsProvider {
    val params: Map<String, Any?>
}
