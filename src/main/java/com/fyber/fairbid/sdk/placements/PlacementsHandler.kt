package com.fyber.fairbid.sdk.placements

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.session.UserSessionTracker
import com.fyber.offerwall.AdEventReporter
import com.fyber.offerwall.AdRequestContext
import com.fyber.offerwall.AdResponse
import com.fyber.offerwall.Callback
import com.fyber.offerwall.ExchangeFallback
import com.fyber.offerwall.FrequencyCapper
import com.fyber.offerwall.FullscreenCloseTracker
import com.fyber.offerwall.MediationServices
import com.fyber.offerwall.PlacementRequest
import com.fyber.offerwall.PrivacyStore
import com.fyber.offerwall.ScreenUtils
import com.fyber.offerwall.SessionState
import com.fyber.offerwall.StateChangeListener
import com.fyber.offerwall.TrackingIdsUtils
import com.fyber.fairbid.common.lifecycle.EventStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * The placements of the loaded configuration, and the requests made for them: each request runs a
 * [PlacementRequest] (waterfall, auction, exchange fallback) and its future is kept per placement
 * until the fill is shown, so a later request can reuse a fill still in its cooldown.
 */
class PlacementsHandler internal constructor(
    private val mediationConfig: MediationConfig,
    private val adapterPool: AdapterPool,
    private val frequencyCapper: FrequencyCapper,
    private val executorService: ScheduledThreadPoolExecutor,
    private val analyticsReporter: AdEventReporter,
    private val clockHelper: Utils.ClockHelper,
    private val fullscreenCloseTracker: FullscreenCloseTracker,
    private val adRequestContext: AdRequestContext,
    private val trackingIdsUtils: TrackingIdsUtils,
    private val privacyStore: PrivacyStore,
    private val screenUtils: ScreenUtils,
    private val fetchResultFactory: FetchResult.Factory,
    private val mediationServices: MediationServices,
    private val userSessionTrackerProvider: () -> UserSessionTracker = { SessionState.instance.value.userSessionTracker }
) {
    // Keyed by ad type and placement id, so one id requested for two ad types keeps two futures.
    private val requestFutures = ConcurrentHashMap<Pair<Constants.AdType, Int>, SettableFuture<AdResponse>>()

    /** The placements of the loaded configuration by id (none before it has loaded). */
    val placements: Map<Int, Placement>
        get() = mediationConfig.fullConfig?.placements.orEmpty()

    /** Whether network [networkName]'s instance [instanceId] stands as a programmatic instance in a placement. */
    fun isInstanceProgrammatic(networkName: String, instanceId: String?): Boolean =
        placements.values.any { placement ->
            placement.adUnits.any { unit ->
                unit.networks.any { it.name.equals(networkName, ignoreCase = true) && it.instanceId == instanceId && it.isProgrammatic() }
            }
        }
    /** The placements of the configuration; [allVariants]: every ad unit of each placement is in it. */
    class PlacementChangeEvent(val placements: Map<Int, Placement>, val allVariants: Boolean)

    // Membership in this list decides whether a pending loadedFuture callback still delivers.
    private val placementsListeners = CopyOnWriteArrayList<EventStream.EventListener<PlacementChangeEvent>>()

    /** [listener] gets the placements on [executor] once the configuration has loaded (soon if it has). */
    fun addPlacementsListener(executor: Executor, listener: EventStream.EventListener<PlacementChangeEvent>) {
        /**
         * Added before the callback is registered, so a callback that fires at once finds the
         * listener.
         */
        placementsListeners.add(listener)
        /**
         * Only a successful load (non-null config) notifies. A removed listener is skipped, though
         * its callback stays on loadedFuture.
         */
        mediationConfig.loadedFuture.addListener({ config, _ ->
            if (config != null && listener in placementsListeners) listener.onEvent(PlacementChangeEvent(placements, true))
        }, executor)
    }

    fun removePlacementsListener(listener: EventStream.EventListener<PlacementChangeEvent>) {
        // The loadedFuture callback stays registered, and the membership check there keeps it
        // silent.
        placementsListeners.remove(listener)
    }

    /** The placement with this id, or [Placement.DUMMY_PLACEMENT] when there is none. */
    fun getPlacementForId(placementId: Int): Placement = placements[placementId] ?: Placement.DUMMY_PLACEMENT

    /** The future of the last request of this placement, until its fill is shown. */
    fun getRequestFuture(placementId: Int, adType: Constants.AdType): SettableFuture<AdResponse>? =
        requestFutures[adType to placementId]

    /** Forgets the last request of this placement (its fill is being shown). */
    fun removeCachedPlacement(placementId: Int, adType: Constants.AdType) {
        // A later request for this placement then starts over instead of reusing this future.
        requestFutures.remove(adType to placementId)
    }

    /**
     * Requests placement [placementId] for [adType]; callers wait for the SDK's start (the
     * configuration loaded, its adapters made: MediationManager's mediationStarted). The returned
     * future gives the request's [AdResponse] (with or without a fill). [onRequestStarted] is told
     * the placement id when the networks are asked.
     */
    @JvmOverloads
    fun fetchPlacement(
        placementId: Int,
        adType: Constants.AdType,
        mediationRequest: MediationRequest,
        onRequestStarted: Callback<Int, Void>? = null
    ): SettableFuture<AdResponse> = try {
        // Any exception while setting up comes back as a failed future instead of being thrown to
        // the caller.
        startRequest(placementId, adType, mediationRequest, onRequestStarted)
    } catch (e: Exception) {
        Logger.error("PlacementsHandler - the request of placement $placementId failed", e)
        SettableFuture.create<AdResponse>().apply { setException(e) }
    }

    private fun startRequest(
        placementId: Int,
        adType: Constants.AdType,
        mediationRequest: MediationRequest,
        onRequestStarted: Callback<Int, Void>?
    ): SettableFuture<AdResponse> {
        // An unknown id gives DUMMY_PLACEMENT and its default ad unit, and the request still runs.
        val placement = getPlacementForId(placementId)
        val adUnit = placement.defaultAdUnit
        // Uses the placement's id, which is -1 for an unknown id rather than the requested one.
        val key = adType to placement.id
        val userSessionTracker = userSessionTrackerProvider()
        // Built before the waterfall request so it can be registered in mediationServices and then
        // handed to PlacementRequest.
        val exchangeFallback = ExchangeFallback(
            placement, adUnit, mediationConfig, mediationRequest, clockHelper, analyticsReporter, adapterPool,
            executorService, adRequestContext, trackingIdsUtils, privacyStore, screenUtils, userSessionTracker,
            fetchResultFactory, mediationServices.expirationManager
        )
        exchangeFallback.listeners.add(StateChangeListener(mediationServices, key))
        // Registered under the same ad type and placement key as the request future.
        mediationServices.entries[key] = exchangeFallback

        // `Callback { null }` stands in when no callback was given, so PlacementRequest always
        // receives one.
        val future = PlacementRequest(
            placement, adUnit, mediationConfig, mediationRequest, clockHelper, analyticsReporter, adapterPool,
            frequencyCapper, executorService, fullscreenCloseTracker, adRequestContext, trackingIdsUtils, privacyStore,
            screenUtils, userSessionTracker, fetchResultFactory, exchangeFallback
        ).request(onRequestStarted ?: Callback { null }, adType, this)
        // An unknown placement is not kept: there is nothing a later request could reuse.
        if (placement != Placement.DUMMY_PLACEMENT) {
            // Replaces the future of any earlier request for the same ad type and placement.
            requestFutures[key] = future
        }
        return future
    }
}
