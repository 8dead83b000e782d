/*
 * Exposes a network name and instance ID as a two-entry map for interceptor reports.
 */
package com.fyber.offerwall

internal class NetworkIdentity(
    private val networkName: String,
    private val instanceId: String
) : InterceptorReportSource {
    override fun toMap(): Map<String, *> {
        return mapOf("instance_id" to instanceId, "network_name" to networkName)
    }
}
