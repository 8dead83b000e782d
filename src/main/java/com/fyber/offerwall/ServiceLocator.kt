/*
 * Holds one AdapterStatusRepository behind a single shared instance, so every caller that goes
 * through instance reaches the same repository.
 */
package com.fyber.offerwall

import com.fyber.fairbid.sdk.mediation.data.AdapterStatusRepository

/** Process-wide services reached without the session graph. */
class ServiceLocator {
    private val adapterStatusRepository = AdapterStatusRepository()

    fun getAdapterStatusRepository(): AdapterStatusRepository = adapterStatusRepository

    companion object {
        @JvmStatic
        val instance = ServiceLocator()
    }
}
