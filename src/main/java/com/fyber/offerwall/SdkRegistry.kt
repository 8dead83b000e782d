/*
 * Single access point to the SDK's session-wide services. The SessionState is read once, when this
 * object is first used, and kept in container. Each property then reads its field from that
 * container on every access instead of caching it.
 */
package com.fyber.offerwall

import com.fyber.fairbid.http.requests.UrlParametersProvider
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.sdk.mediation.data.AdapterStatusRepository
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import java.util.concurrent.ScheduledThreadPoolExecutor

internal object SdkRegistry {
    /**
     * Because container is a val, every later lookup goes to the state captured at first use of
     * SdkRegistry; a different SessionState set afterwards is not seen here.
     */
    private val container = SessionState.instance.value

    val adapterPool: AdapterPool
        get() = container.adapterPool
    val adapterStatusRepository: AdapterStatusRepository
        get() = container.adapterStatusRepository
    val adEventReporter: AdEventReporter
        get() = container.adEventReporter
    val clockHelper: Utils.ClockHelper
        get() = container.clockHelper
    val contextReference: ContextReference
        get() = container.contextRef
    val backgroundExecutor: ScheduledThreadPoolExecutor
        get() = container.executorService
    val fullscreenCloseTracker: FullscreenCloseTracker
        get() = container.fullscreenCloseTracker
    val adRequestContext: AdRequestContext
        get() = container.adRequestContext
    val interstitialListenerHolder: AdListenerHolder
        get() = container.interstitialListenerHolder
    val mainThreadExecutor: MainThreadExecutor
        get() = container.mainThreadExecutorService
    val mediationConfig: MediationConfig
        get() = container.mediationConfig
    val mediationManager: MediationManager
        get() = container.mediationManager
    val placementsHandler: PlacementsHandler
        get() = container.placementsHandler
    val mediationLoader: MediationLoader
        get() = container.mediationLoader
    val screenUtils: ScreenUtils
        get() = container.screenUtils
    val testSuiteUtils: TestSuiteUtils
        get() = container.testSuiteUtils
    val urlParametersProvider: UrlParametersProvider
        get() = container.urlParametersProvider
    /**
     * Exposes the whole container for callers that need a field with no property of its own here.
     */
    val services: SessionState
        get() = container
    /**
     * Returns the same object as adEventReporter, so reporting through either name reaches one
     * reporter.
     */
    val analyticsReporter: AdEventReporter
        get() = container.adEventReporter
    /** The adapters' statuses the test suite publishes (bus code 1). */
    val mediationStateManager: AdapterStatusRepository
        get() = container.adapterStatusRepository

    /**
     * The result is nullable, so callers must handle a missing application context.
     */
    fun getSdkContext(): android.content.Context? = container.contextRef.applicationContext
}
