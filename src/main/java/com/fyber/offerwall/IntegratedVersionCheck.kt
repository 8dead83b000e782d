/*
 * Exposes the adapter's minimum-version integration check as a function that callers can invoke.
 */
package com.fyber.offerwall

import com.fyber.fairbid.mediation.abstr.NetworkAdapter

class IntegratedVersionCheck(
    private val adapter: NetworkAdapter
) : () -> IntegrationStatus {
    override fun invoke() = adapter.isIntegratedVersionBelowMinimum()
}
