package com.fyber.fairbid.mediation

import android.app.Activity
import android.app.Application
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.ShowOptions
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.FairBidState
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import com.fyber.fairbid.sdk.session.UserSessionTracker
import com.fyber.offerwall.AdEventReporter
import com.fyber.offerwall.AdEvents
import com.fyber.offerwall.AdTransparencyEventReporter
import com.fyber.offerwall.AdResponse
import com.fyber.offerwall.AutoRequestController
import com.fyber.offerwall.AutoRequestRestarter
import com.fyber.offerwall.BannerEventListener
import com.fyber.offerwall.ExpirationManager
import com.fyber.offerwall.FrequencyCapper
import com.fyber.offerwall.InterstitialEventRelay
import com.fyber.offerwall.MainThreadExecutor
import com.fyber.offerwall.MediationLoader
import com.fyber.offerwall.MediationRequestLauncher
import com.fyber.offerwall.MediationShowCallback
import com.fyber.offerwall.MediationStartNotifier
import com.fyber.offerwall.PlacementRequestAction
import com.fyber.offerwall.PrivacyStore
import com.fyber.offerwall.RewardedEventRelay
import com.fyber.offerwall.SessionState
import com.fyber.offerwall.TrackingEventReporter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The SDK core after start: requests placements (waiting for the configuration and for an
 * activity), keeps the latest request future of each placement, shows its ad and tracks the
 * displays.
 */
class MediationManager internal constructor(
    internal val scheduledExecutor: ScheduledThreadPoolExecutor,
    internal val contextRef: ContextReference,
    internal val adEvents: AdEvents,
    internal val clockHelper: Utils.ClockHelper,
    internal val adEventReporter: AdEventReporter,
    internal val autoRequestController: AutoRequestController,
    internal val mediationStartNotifier: MediationStartNotifier,
    internal val fairBidState: FairBidState,
    internal val mediationLoader: MediationLoader,
    internal val adapterPool: AdapterPool,
    internal val mediationConfig: MediationConfig,
    internal val userSessionTracker: UserSessionTracker,
    internal val privacyStore: PrivacyStore,
    internal val frequencyCapper: FrequencyCapper,
    internal val placementsHandler: PlacementsHandler,
    internal val adExpirationManager: ExpirationManager
) {
    internal val mainThreadExecutor: MainThreadExecutor = MainThreadExecutor.getInstance()

    /** The retry scheduler of auto-requests is the auto-request controller. */
    internal val autoRequestScheduler: AutoRequestController
        get() = autoRequestController

    /** The context requests are prepared in. */
    internal val requestContext: ContextReference
        get() = contextRef

    /** The latest request future of each placement, until its ad is shown. */
    internal val cachedPlacements = CachedPlacements()

    /** The display on screen for each ad type. */
    private val displays = ConcurrentHashMap<Constants.AdType, AdDisplay>()

    /** Done once the configured networks are in the adapter pool (failed: the SDK did not start). */
    internal val mediationStarted: SettableFuture<Boolean> = SettableFuture.create()

    /**
     * On by default; only setEnabled changes it.
     */
    private val enabled = AtomicBoolean(true)
    /**
     * Guards attach, so the relays join the event stream once however often get() runs.
     */
    private val consumersAttached = AtomicBoolean(false)

    /**
     * Registered at construction, so it hears every event sent on the stream from then on, before
     * attach runs.
     */
    internal val trackingEventReporter = TrackingEventReporter(scheduledExecutor, adEventReporter, clockHelper).also {
        adEvents.eventStream.addListener(it, scheduledExecutor)
    }

    /** Reports the metadata of each ad shown, as the configuration asks. */
    internal val adTransparencyEventReporter = AdTransparencyEventReporter(adEventReporter, adapterPool).also {
        adEvents.eventStream.addListener(it, scheduledExecutor)
    }

    fun setEnabled(isEnabled: Boolean) {
        enabled.set(isEnabled)
    }

    fun isEnabled(): Boolean = enabled.get()

    /** Request futures by placement. */
    internal inner class CachedPlacements {
        // Keyed by id and ad type together, so one id used for two ad types keeps two separate
        // futures.
        private val futures = ConcurrentHashMap<Pair<Int, Constants.AdType>, SettableFuture<AdResponse>>()

        fun put(placementId: Int, adType: Constants.AdType, future: SettableFuture<AdResponse>) {
            // A newer request of the same placement replaces the older future.
            futures[placementId to adType] = future
        }

        fun get(placementId: Int, adType: Constants.AdType): SettableFuture<AdResponse>? = futures[placementId to adType]

        /** Drops the placement's request future here and in the placements handler. */
        fun removeCachedPlacement(placementId: Int, adType: Constants.AdType) {
            futures.remove(placementId to adType)
            placementsHandler.removeCachedPlacement(placementId, adType)
        }
    }

    /** Starts requests once an activity is there. */
    internal inner class RequestLauncher {
        fun launch(activity: Activity, request: MediationRequest) {
            // The activity is not used; startRequest needs only the request.
            startRequest(request)
        }
    }

    private val requestLauncher = RequestLauncher()

    /**
     * Puts the app's listeners' relays on the event stream (once) and joins the parts that the
     * session state builds apart: the placements the auto-request controller reads and the
     * restarter of auto-requests.
     */
    internal fun attach(state: SessionState) {
        // Only the first call goes on; later calls return at once.
        if (!consumersAttached.compareAndSet(false, true)) return
        // The controller gets the placements before any relay that hands it events is added.
        autoRequestController.placementsHandler = placementsHandler
        // Lets the controller hear when the app goes to the background.
        contextRef.backgroundSignal.listeners.add(autoRequestController)
        val ui = state.mainThreadExecutorService
        val closeTracker = state.fullscreenCloseTracker
        val holder = state.interstitialListenerHolder
        adEvents.eventStream.addListener(
            InterstitialEventRelay(autoRequestController, scheduledExecutor, ui, closeTracker, userSessionTracker, holder), scheduledExecutor
        )
        adEvents.eventStream.addListener(
            RewardedEventRelay(autoRequestController, scheduledExecutor, ui, closeTracker, userSessionTracker, holder), scheduledExecutor
        )
        adEvents.eventStream.addListener(
            BannerEventListener(autoRequestController, ui, holder), scheduledExecutor
        )
        (contextRef.applicationContext as? Application)?.let {
            // Skipped when the application context is not an Application.
            AutoRequestRestarter(autoRequestController, scheduledExecutor).register(it, contextRef, adEvents)
        }
    }

    /** Requests an ad for [placementId] (a number, as the public API takes it). */
    fun request(placementId: String, adType: Constants.AdType) {
        val id = placementId.toIntOrNull()
        // A non-numeric id is only logged. No request starts and no failure event is sent.
        if (id == null) {
            Logger.error("MediationManager - the placement id \"$placementId\" is not a number")
            return
        }
        request(MediationRequest(adType, id))
    }

    /** Starts [request] now if an activity is there, else once one is. */
    fun request(request: MediationRequest) {
        val activity = contextRef.foregroundActivity
        if (activity != null) {
            requestLauncher.launch(activity, request)
        } else {
            // With no activity in the foreground, the request waits in the activity listeners
            // until one appears.
            contextRef.activityListeners.add(MediationRequestLauncher(this, request))
        }
    }

    /**
     * Makes the request future of [request] the placement's, announces it on the event stream and
     * fetches the placement once the SDK has started (configuration loaded, networks started).
     */
    internal fun startRequest(request: MediationRequest): SettableFuture<AdResponse> {
        val placementId = request.placementId
        val adType = request.adType
        val future = SettableFuture.create<AdResponse>()
        // Cached before the events go out, so a listener that looks the placement up finds this
        // future.
        cachedPlacements.put(placementId, adType, future)
        adEvents.eventStream.sendEvent(AdEvents.AdRequestStartEvent(placementId, adType))
        // The fetch event carries the future, so listeners can follow its outcome.
        adEvents.eventStream.sendEvent(AdEvents.AdFetchEvent(placementId, adType, future))
        // Runs once mediation has started, right away on the executor if it already has. A failed
        // start fails this request with the same error.
        mediationStarted.addListener({ _, error ->
            if (error != null) {
                future.setException(error)
            } else {
                PlacementRequestAction(request, this, adType, placementId, future).invoke()
            }
        }, scheduledExecutor)
        return future
    }

    /** Whether the placement's latest request filled and its ad was not shown yet. */
    fun isAvailable(placementId: String, adType: Constants.AdType): Boolean {
        // A non-numeric id, or a placement never requested, means not available.
        val future = placementId.toIntOrNull()?.let { cachedPlacements.get(it, adType) } ?: return false
        // Never blocks: a future still pending counts as not available.
        return future.isDone && future.getNow(null)?.hasSuccessfulNetworkResult() == true
    }

    /** Shows the ad of the placement's latest request (once it is done). */
    fun show(placementId: String, adType: Constants.AdType, options: ShowOptions) {
        val id = placementId.toIntOrNull()
        if (id == null) {
            Logger.error("MediationManager - the placement id \"$placementId\" is not a number")
            return
        }
        val future = cachedPlacements.get(id, adType)
        if (future == null) {
            // With no request for this placement, the listeners get NOT_READY at once.
            notifyDisplayFailed(id, DisplayResult.NOT_READY, adType)
            return
        }
        // The show waits for the request to finish. The time passed in is when show was called,
        // not when the ad loaded.
        future.addListener(MediationShowCallback(future, this, adType, id, clockHelper.getCurrentTimeMillis(), options), scheduledExecutor)
    }

    /**
     * Puts the banner of [request] in place; a new banner view is requested and shown once the
     * configuration has loaded.
     */
    fun showBanner(activity: Activity, request: MediationRequest) {
        mediationLoader.displayBanner(activity, request)
        val bannerView = mediationLoader.banners[request.placementId]
        // The view holds this very request only when displayBanner set it up for it, and then it
        // needs a first load. Otherwise the view is an existing one and only resumes its refresh.
        if (bannerView?.mediationRequest === request) {
            refreshBanner(request)
        } else {
            // A null view does nothing.
            bannerView?.resumeRefresh()
        }
    }

    /**
     * Requests a banner for [request] and shows it in the placement's banner view (a refresh
     * swaps it in without a second load callback); then plans the view's next refresh.
     */
    internal fun refreshBanner(request: MediationRequest) {
        val future = startRequest(request)
        future.addListener(
            MediationShowCallback(future, this, Constants.AdType.BANNER, request.placementId, clockHelper.getCurrentTimeMillis(), ShowOptions()),
            scheduledExecutor
        )
        // Both listeners sit on the same future: one shows the ad, the other plans the next
        // refresh.
        future.addListener({ response, _ -> planBannerRefresh(request, response) }, scheduledExecutor)
    }

    /**
     * After a banner request of a placement's banner view: its next refresh in the ad unit's
     * `refresh_interval` seconds (none when 0), while the view is shown. A first request
     * without fill plans none (the app is told); a refresh without fill is reported and, the
     * banner configuration's `refresh_no_fill_limit` times in a row, ends the refreshing.
     */
    private fun planBannerRefresh(request: MediationRequest, response: AdResponse?) {
        // Once the view is destroyed or waiting to be, no more refreshes are planned.
        val bannerView = mediationLoader.banners[request.placementId] ?: return
        if (bannerView.destroyed.get() || bannerView.waitingDestroy.get()) return
        val filled = response?.hasSuccessfulNetworkResult() == true
        // A first load without fill plans no refresh.
        if (!request.isRefresh && !filled) return
        if (filled) {
            // Any fill resets the count of unfilled refreshes in a row.
            bannerView.refreshNoFills.set(0)
        } else {
            adEventReporter.reportBannerRefreshNoFill(request)
            // Compared with the limit this request carries. With a limit of 3, the third unfilled
            // refresh in a row stops refreshing.
            if (bannerView.refreshNoFills.incrementAndGet() >= request.bannerRefreshLimit) {
                Logger.debug("MediationManager - banner ${request.placementId} stops refreshing after ${request.bannerRefreshLimit} refreshes without fill")
                return
            }
        }
        // Without a response, the placement's default ad unit gives the interval.
        val adUnit = response?.adUnit ?: placementsHandler.getPlacementForId(request.placementId).defaultAdUnit
        // A missing setting means 0, which plans nothing.
        val interval = adUnit.configuration.get<Number>("refresh_interval", 0)?.toInt() ?: 0
        if (interval <= 0) return
        // Read now from the configuration and handed to the next request, so a changed limit
        // applies from the next refresh on.
        val limit = mediationConfig.sdkConfiguration.bannerConfiguration()
            .get<Number>("refresh_no_fill_limit", MediationRequest.DEFAULT_BANNER_REFRESH_LIMIT)?.toInt()
            ?: MediationRequest.DEFAULT_BANNER_REFRESH_LIMIT
        Logger.debug("MediationManager - banner ${request.placementId} refreshes in $interval s")
        // Seconds to milliseconds: an interval of 30 waits 30000 ms.
        bannerView.scheduleRefresh(interval * 1000L, Runnable {
            // Copies the view's current request, not the request just answered.
            refreshBanner(MediationRequest(bannerView.mediationRequest).apply {
                isRefresh = true
                bannerRefreshInterval = interval
                bannerRefreshLimit = limit
            })
        })
    }

    /** A show that could not start: its failure goes to the listeners. */
    fun notifyDisplayFailed(placementId: Int, displayResult: DisplayResult, adType: Constants.AdType) {
        Logger.debug("MediationManager - display failed for $adType $placementId: $displayResult")
        // The failure travels as a show event on the stream.
        adEvents.eventStream.sendEvent(AdEvents.AdShowEvent(placementId, displayResult, adType))
    }

    internal fun registerDisplay(adDisplay: AdDisplay, adType: Constants.AdType) {
        // One display per ad type; a newer one replaces the older.
        displays[adType] = adDisplay
    }

    /**
     * Once [adDisplay] closes, it is no longer on screen; an auto-requested placement then
     * requests its next ad.
     */
    internal fun trackDisplay(
        handler: CachedPlacements,
        request: MediationRequest,
        adDisplay: AdDisplay,
        adType: Constants.AdType,
        placementId: Int
    ) {
        // Runs on the executor once the display closes, whatever the close result is.
        adDisplay.closeListener.addListener({ _, _ ->
            displays.remove(adType, adDisplay)
            // Banners refresh on their own. A placement that already has a cached request does not
            // request again.
            if (adType != Constants.AdType.BANNER && handler.get(placementId, adType) == null &&
                autoRequestController.isAutoRequestEnabled(placementId, adType)) {
                // A copy of the finished request, marked auto-requested.
                request(MediationRequest(request).apply { isAutoRequest = true })
            }
        }, scheduledExecutor)
    }

    /** The first delay, in seconds, of the auto-request retries of [adType]. */
    internal fun getBackoffIntervals(adType: Constants.AdType): Int = DEFAULT_BACKOFF_SECONDS

    /** Marks [request] auto-requested when its placement is. */
    internal fun prepareRequest(request: MediationRequest, context: ContextReference): MediationRequest {
        // Test-suite requests are never marked auto-requested.
        if (!request.isTestSuiteRequest && autoRequestController.isAutoRequestEnabled(request.placementId, request.adType)) {
            request.isAutoRequest = true
        }
        return request
    }

    /** Fetches [placementId] through [handler]: waterfall, auction and fallback. */
    internal fun fetchPlacement(
        handler: PlacementsHandler,
        placementId: Int,
        adType: Constants.AdType,
        request: MediationRequest
    ): SettableFuture<AdResponse> = handler.fetchPlacement(placementId, adType, request)

    /** The session settings from the configuration. */
    internal inner class SessionConfig {
        // Each getter reads the configuration when called, so it sees the loaded values rather
        // than those present when this object was made.
        val loadedFuture: SettableFuture<*>
            get() = mediationConfig.loadedFuture
        val reportActiveUserUrl: String?
            get() = mediationConfig.fullConfig?.reportActiveUserUrl
        val sessionBackgroundTimeout: Int
            get() = mediationConfig.sdkConfiguration.get("session_background_timeout", DEFAULT_SESSION_BACKGROUND_TIMEOUT)
                ?: DEFAULT_SESSION_BACKGROUND_TIMEOUT
    }

    companion object {
        /**
         * The same first retry delay for every ad type.
         */
        private const val DEFAULT_BACKOFF_SECONDS = 5
        /**
         * Used when the configuration has no session_background_timeout.
         */
        private const val DEFAULT_SESSION_BACKGROUND_TIMEOUT = 1800

        /** The session's manager, with the app's listener relays attached. */
        @JvmStatic
        fun get(): MediationManager {
            val state = SessionState.instance.value
            // attach runs on every call but acts only the first time.
            return state.mediationManager.also { it.attach(state) }
        }

        @JvmStatic
        internal fun getActivityProvider(manager: MediationManager): ContextReference = manager.contextRef

        @JvmStatic
        internal fun getRequestLauncher(manager: MediationManager): RequestLauncher = manager.requestLauncher

        @JvmStatic
        internal fun getSessionTracker(manager: MediationManager): UserSessionTracker = manager.userSessionTracker

        @JvmStatic
        internal fun getEventReporter(manager: MediationManager): AdEventReporter = manager.adEventReporter

        /**
         * A new SessionConfig on each call; it holds no state of its own.
         */
        @JvmStatic
        internal fun getSessionConfig(manager: MediationManager): SessionConfig = manager.SessionConfig()

        @JvmStatic
        internal fun getListenerExecutor(manager: MediationManager): ScheduledThreadPoolExecutor = manager.scheduledExecutor
    }
}
