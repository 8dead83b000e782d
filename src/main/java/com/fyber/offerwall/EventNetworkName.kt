/*
 * Turns a network name into a one-entry report map under the key network_name.
 */
package com.fyber.offerwall

internal class EventNetworkName(private val networkName: String): InterceptorReportSource {
    override fun toMap(): Map<String, *> {
        return mapOf(PARAM_NETWORK_NAME to networkName)
    }

    companion object {
        const val PARAM_NETWORK_NAME = "network_name"
    }
}
