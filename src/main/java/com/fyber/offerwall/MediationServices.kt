/*
 * Groups the mediation configuration, adapter pool, executor, event reporting, clock, id, privacy,
 * screen, fetch-result and expiration collaborators into one object. Code that needs them receives
 * this object instead of each piece separately. It holds no logic of its own.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediationConfig
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor

internal class MediationServices(
    val mediationConfig: MediationConfig,

    val adapterPool: AdapterPool,

    executorService: ScheduledThreadPoolExecutor,

    val analyticsReporter: AdEventReporter,

    val clockHelper: Utils.ClockHelper,

    val idUtils: AdRequestContext,

    val trackingIDsUtils: TrackingIdsUtils,

    val privacyStore: PrivacyStore,

    val screenUtils: ScreenUtils,

            fetchResultFactory: FetchResult.Factory,

    val expirationManager: ExpirationManager
) {
    companion object {
        val instance = Sentinel()
    }

    /**
     * The pool is exposed as the wider ScheduledExecutorService type, so callers see only the
     * scheduling interface.
     */
    val executorService: ScheduledExecutorService = executorService

    val fetchResultFactory = fetchResultFactory

    val entries = ConcurrentHashMap<Any,Any>()
}
