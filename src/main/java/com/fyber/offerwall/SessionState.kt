/*
 * Holds one lazily built graph of the SDK's shared services, so each service is created on first
 * read and then reused by every caller. Each initializer takes its inputs from sibling properties,
 * so reading a top-level service such as mediationManager or adEventReporter builds the whole
 * chain beneath it in dependency order. The companion's instance is also lazy, so the class loader
 * holds a single SessionState. The application context in contextRef must be set before
 * screenUtils or adEventReporter is first read, because both dereference it with !!.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.ExecutorPool
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.http.requests.UrlParametersProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.FairBidState
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.sdk.mediation.data.AdapterStatusRepository
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import com.fyber.fairbid.sdk.session.UserSessionManager
import com.fyber.fairbid.sdk.session.UserSessionStorage
import com.fyber.fairbid.sdk.session.UserSessionTracker
import com.fyber.offerwall.BaseParams.PrivacyStateReader
import com.fyber.offerwall.PauseAwareRunnable.PauseAwareRunnableParams
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * Kotlin's default lazy is synchronized, so concurrent first reads of a property run its
 * initializer only once. An initializer that reached its own property through its siblings would
 * recurse instead of finishing.
 */
internal class SessionState {
    /**
     * Every context-dependent service below reads applicationContext from this one reference at
     * the moment that service is first built.
     */
    val contextRef: ContextReference by lazy {
        ContextReference()
    }

    val interstitialListenerHolder: AdListenerHolder by lazy {
        AdListenerHolder()
    }

    /**
     * sdkVersion and utils are declared further down, but declaration order does not matter here
     * because lazy values resolve on access.
     */
    val fairBidState: FairBidState by lazy {
        FairBidState(sdkVersion, utils)
    }

    val muteSettings: MuteSettings by lazy {
        MuteSettings(fairBidState)
    }

    val adRequestContext: AdRequestContext by lazy {
        // Reads applicationContext once, when this property is first accessed, and the resulting
        // AdRequestContext is cached for all later readers.
        AdRequestContext(contextRef, muteSettings, AppContextProvider(contextRef.applicationContext))
    }

    val sdkVersion: SdkVersion by lazy {
        SdkVersion(Constants.MINIMUM_SUPPORTED_SDK_VERSION)
    }

    val screenUtils: ScreenUtils by lazy {
        // Throws NullPointerException if the application context is still null on first read.
        // adEventReporter and adapterPool reach this property too, so they share that
        // precondition.
        ScreenUtils(contextRef.applicationContext!!)
    }

    val networkRegistry: NetworkRegistry by lazy {
        NetworkRegistry(contextRef.applicationContext)
    }

    val utils: Utils by lazy {
        Utils()
    }

    val mediationManager: MediationManager by lazy {
        // Building the manager forces all sixteen of its arguments and their own dependencies, so
        // its first read is the most expensive one.
        MediationManager(
            executorService, contextRef, adEvents, clockHelper, adEventReporter, autoRequestController, mediationStartNotifier,
            fairBidState, mediationLoader, adapterPool, mediationConfig, userSessionTracker, privacyStore, frequencyCapper, placementsHandler,
            expirationManager
        )
    }

    val executorService: ScheduledThreadPoolExecutor by lazy {
        // All background and scheduled work below shares this one pool.
        ExecutorPool.getInstance()
    }

    val mainThreadExecutorService: MainThreadExecutor by lazy {
        MainThreadExecutor.getInstance()
    }

    val pauseAwareRunnableParams: PauseAwareRunnableParams by lazy {
        PauseAwareRunnableParams(contextRef, executorService)
    }

    val clockHelper: Utils.ClockHelper by lazy {
        Utils.ClockHelper()
    }

    val fetchResultHelper: FetchResult.Factory by lazy {
        FetchResult.Factory(clockHelper)
    }

    val mediationStartNotifier: MediationStartNotifier by lazy {
        // Depends on adEventReporter, so reading this property first also builds the whole
        // reporting chain.
        MediationStartNotifier(mainThreadExecutorService, adEventReporter)
    }

    val adImageReporter: AdImageReporter by lazy {
        // Unlike its neighbors, this takes its executor and clock from SdkRegistry rather than
        // from executorService and clockHelper here.
        AdImageReporter(adEventReporter, SdkRegistry.backgroundExecutor, SdkRegistry.clockHelper)
    }

    val trackingIdsUtils: TrackingIdsUtils by lazy {
        TrackingIdsUtils(contextRef.applicationContext, clockHelper)
    }

    val privacyStore: PrivacyStore by lazy {
        PrivacyStore(
            contextRef.applicationContext
        )
    }

    val adEventReporter: AdEventReporter by lazy {
        val eventFactory = SessionAnalyticsEvents.Builder(
            contextRef.applicationContext, sessionData, clockHelper, trackingIdsUtils.trackingIds, userSessionManager
        )
        // One sender and one queue are shared by the reporter, the sink and the response handler
        val eventSender = EventSender(ExecutorHolder(executorService))
        // Wraps eventSender and runs on the shared pool with pauseAwareRunnableParams. The
        // reporter also receives eventSender directly, so it has both a queued path and an
        // unqueued path.
        val queuingEventSender = QueuingEventSender(eventSender, executorService, pauseAwareRunnableParams)
        AdEventReporter(
            eventFactory,
            PrivacyStateReader(privacyStore),
            executorService,
            clockHelper,
            screenUtils,
            eventSender,
            AdRequestSink(queuingEventSender, EventsConfiguration()),
            StartEventResponseHandler(sessionData, queuingEventSender, installMetricsManager),
            DeviceParamsCollector(contextRef.applicationContext!!, adRequestContext, screenUtils, trackingIdsUtils, utils, muteSettings),
            pauseAwareRunnableParams,
            trackingIdsUtils,
            CrashReportStore(contextRef.applicationContext, executorService),
            installMetricsManager,
            fullscreenCloseTracker,
            autoRequestController,
            sessionData,
            muteSettings
        )
    }

    val autoRequestController: AutoRequestController by lazy {
        // The flag is read from muteSettings only once, when the controller is first built.
        AutoRequestController(globalAutoRequestEnabled = muteSettings.enabledFlag, executorService)
    }

    val sessionData: SessionData by lazy {
        SessionData(trackingIdsUtils)
    }

    val urlParametersProvider: UrlParametersProvider by lazy {
        UrlParametersProvider(muteSettings, utils, sessionData, screenUtils, adRequestContext, privacyStore, trackingIdsUtils)
    }

    /**
     * If no application context is available yet, appVersion falls back to the string "0" and
     * stays cached that way.
     */
    val sdkVersionInfo: SdkVersionInfo by lazy {
        SdkVersionInfo(
            appVersion = contextRef.applicationContext?.let(ActivityChecker::getAppVersion) ?: "0"
        )
    }

    val installMetricsManager: InstallMetricsManager by lazy {
        InstallMetricsManager(
            metricsProvider = MetricsProvider(
                applicationContext = contextRef.applicationContext, sdkVersionInfo = sdkVersionInfo
            ), clockHelper
        )
    }

    val testSuiteUtils: TestSuiteUtils by lazy {
        TestSuiteUtils(sdkVersionInfo)
    }

    val fullscreenCloseTracker: FullscreenCloseTracker by lazy {
        FullscreenCloseTracker(clockHelper)
    }

    val userSessionManager: UserSessionManager by lazy {
        UserSessionManager(UserSessionStorage(UserSessionStorage.sharedPrefs(contextRef.applicationContext)), clockHelper)
    }

    val userSessionTracker: UserSessionTracker by lazy {
        // Takes its storage from userSessionManager rather than opening another
        // UserSessionStorage.
        UserSessionTracker(executorService, clockHelper, userSessionManager, userSessionManager.storage)
    }

    /**
     * adapterPool, mediationServices, placementsHandler and mediationManager all receive the same
     * mediationConfig instance, because lazy caches the first one built.
     */
    val adapterPool: AdapterPool by lazy {
        AdapterPool(
            contextRef,
            executorService,
            mainThreadExecutorService,
            LocationProvider(),
            clockHelper,
            fetchResultHelper,
            screenUtils,
            mediationStartNotifier,
            adImageReporter,
            utils,
            networkRegistry,
            mediationConfig,
            muteSettings
        )
    }

    val mediationConfig: MediationConfig by lazy {
        MediationConfig()
    }

    /**
     * This is the only property built eagerly in the constructor, so it exists as soon as
     * SessionState does.
     */
    val adEvents: AdEvents = AdEvents()

    val mediationLoader: MediationLoader by lazy {
        MediationLoader(adEvents, adEventReporter, executorService, mainThreadExecutorService, screenUtils)
    }

    val frequencyCapper: FrequencyCapper by lazy {
        FrequencyCapper(contextRef.applicationContext)
    }

    /**
     * Also forces mediationServices, which in turn builds expirationManager; neither of them leads
     * back to placementsHandler.
     */
    val placementsHandler: PlacementsHandler by lazy {
        PlacementsHandler(
            mediationConfig, adapterPool, frequencyCapper, executorService, adEventReporter, clockHelper, fullscreenCloseTracker, adRequestContext, trackingIdsUtils,
            privacyStore, screenUtils, fetchResultHelper, mediationServices
        )
    }

    val mediationServices: MediationServices by lazy {
        MediationServices(
            mediationConfig, adapterPool, executorService, adEventReporter, clockHelper, adRequestContext, trackingIdsUtils,
            privacyStore, screenUtils, fetchResultHelper, expirationManager
        )
    }

    val expirationManager: ExpirationManager by lazy {
        ExpirationManager(executorService, clockHelper)
    }

    val adapterStatusRepository: AdapterStatusRepository by lazy {
        // Does not build its own repository and returns whatever ServiceLocator holds when this
        // property is first read.
        ServiceLocator.instance.getAdapterStatusRepository()
    }

    companion object {
        /**
         * instance is a Lazy, so callers read instance.value. Its synchronized default means
         * concurrent first calls still yield a single SessionState.
         */
        val instance = lazy {
            SessionState()
        }
    }
}
