/*
 * Routes ad lifecycle events for one ad type to abstract callbacks that subclasses implement.
 * Fetch events hook an AutoRequestCallback onto the fetch future. Show events either report the
 * impression at once or listen to the display's shown, close and first-click signals. Subclass
 * callbacks run on the executor. The placement state's close-timestamp map acts as shared state:
 * an entry with the -123 marker is written when a stored impression is reported. That entry gets
 * the close time only if it is still present when the show completes, and failures and plain
 * impression notifications remove it.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.session.UserSessionTracker
import com.fyber.offerwall.AdEvents.AdEvent
import com.fyber.offerwall.AdEvents.AdFetchEvent
import com.fyber.offerwall.AdEvents.AdShowEvent

import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/**
 * Common ad lifecycle event listener logic
 */
internal abstract class BaseLifecycleEventConsumer(
    @JvmField val adType: Constants.AdType,
    @JvmField protected val impressionStore: AutoRequestController,
    private val scheduler: ScheduledExecutorService,
    executor: Executor,
    private val placementState: FullscreenCloseTracker,
    private val sessionTracker: UserSessionTracker
) : EventStream.EventListener<AdEvent> {

    /**
     * Runs every subclass callback and every display listener. The scheduler is used only for
     * fetch-result listeners.
     */
    protected val executor: Executor = executor

    /**
     * Events for other ad types are ignored. Kind 0 is a fetch, 1 is a show and 2 is a request
     * start; any other kind is dropped.
     */
    override fun onEvent(event: AdEvent) {
        val adEvent = event

        if (adEvent.adType != adType) {
            return
        }

        if (adEvent.eventType == 0) {
            // The cast assumes eventType 0 always comes with an AdFetchEvent; any other subtype
            // would throw ClassCastException here.
            adEvent as AdFetchEvent
            if (adEvent.isFailed) {
                onAdFailed(adEvent.placementId)
            } else {
                val placementId = adEvent.placementId
                val fetchResult = adEvent.fetchResult

                // A successful fetch is not reported yet; AutoRequestCallback handles the future's
                // outcome later on the scheduler.
                fetchResult.addListener(
                    AutoRequestCallback(this, fetchResult, placementId), scheduler
                )
            }
        } else if (adEvent.eventType == 1) {
            adEvent as AdShowEvent
            if(adEvent.shouldReport) {
                // Reporting straight away uses the unforced impression data, so a filled request
                // reports a price of 0.0.
                notifyImpression(adEvent.placementId, buildImpressionData(adEvent, sessionTracker, forceValidImpressionData = false))
            } else {
                listenToDisplay(adEvent)
            }

        } else if (adEvent.eventType == 2) {
            // Kind 2 is routed through onAdClicked, which schedules onAdClosedEvent on the
            // executor.
            onAdClicked(adEvent.placementId)
        }
    }

    open fun listenToDisplay(adEvent: AdShowEvent) {
        val placementId = adEvent.placementId
        // With no display nothing is registered, so none of the shown, close or click callbacks
        // will ever fire for this event.
        val adDisplay = adEvent.adDisplay ?: return

        adDisplay.adDisplayedListener.addListener(
            { success, error ->
                onImpressionStoreChecked(
                    adEvent,
                    placementId,
                    success,
                    error
                )
            }, executor
        )
        adDisplay.closeListener.addListener(
            { success, error ->
                onShowCompleted(
                    placementId,
                    success,
                    error
                )
            }, executor
        )
        // Only the first click event of the stream triggers onAdClickEvent; later clicks are not
        // forwarded.
        adDisplay.clickEventStream.firstEventFuture.addListener(
            Runnable { onAdClickEvent(placementId) }, executor
        )
    }

    fun onAdFailed(placementId: Int) {
        // The status callback is only queued, while the timestamp entry is removed at once on the
        // calling thread, so the removal can happen before the callback runs.
        executor.execute { onAdStatusChanged(placementId, false) }
        placementState.closeTimestamps.remove(placementId)
    }

    fun onAdClicked(placementId: Int) {
        executor.execute { onAdClosedEvent(placementId) }
    }

    fun onAdReady(placementId: Int) {
        executor.execute { onAdStatusChanged(placementId, true) }
    }

    abstract fun onAdStatusChanged(placementId: Int, isReady: Boolean)

    private fun onImpressionStoreChecked(
        adEvent: AdShowEvent,
        placementId: Int,
        success: Boolean?,
        error: Throwable?
    ) {
        // Only a true shown result waits for the impression store. A false or null result, or an
        // error, reports the unforced data right away.
        if (success != null && success) {
            adEvent.mediationRequest.addImpressionStoreUpdatedListener(
                { success, error ->
                    onImpressionStored(
                        placementId, adEvent, success, error
                    )
                }, executor
            )
        } else {
            notifyImpression(placementId, buildImpressionData(adEvent, sessionTracker, forceValidImpressionData = false))
        }
    }

    private fun onImpressionStored(
        placementId: Int,
        adEvent: AdShowEvent,
        success: Boolean?,
        error: Throwable?
    ) {
        // The result of the store update is not checked. The forced data carries the network's
        // real pricing value, and the -123 entry marks that a close time may now be written.
        onImpressionReported(placementId, buildImpressionData(adEvent, sessionTracker, forceValidImpressionData = true))
        placementState.closeTimestamps[placementId] = -123L
    }

    private fun onShowCompleted(placementId: Int, success: Boolean?, error: Throwable?) {
        if (success == true) {
            onShowSuccess(placementId)
            // The close time is written only when an entry already exists, that is after a stored
            // impression and before any removal.
            placementState.closeTimestamps[placementId]?.let {
                placementState.closeTimestamps[placementId] = placementState.timeSource.currentTimeMillis()
            }
        }
    }

    fun notifyImpression(placementId: Int, impressionData: ImpressionData) {
        executor.execute { onImpressionRecorded(placementId, impressionData) }
        // Removing the entry means a later successful close records no timestamp for this
        // placement.
        placementState.closeTimestamps.remove(placementId)
    }

    /**
     * Called when the first click event of the displayed ad arrives
     */
    abstract fun onAdClickEvent(placementId: Int)

    abstract fun onImpressionReported(placementId: Int, impressionData: ImpressionData)
    abstract fun onImpressionRecorded(placementId: Int, impressionData: ImpressionData)
    abstract fun onShowSuccess(placementId: Int)
    abstract fun onAdClosedEvent(placementId: Int)

    companion object {
        // Returns complete data only when the show request has a network result. In that case
        // forceValidImpressionData picks the price: true uses result.pricingValue, for example
        // 1.5, and false uses 0.0. Without a network result it returns session-level data, whose
        // ad unit comes from the show request if there is one and otherwise from the placement's
        // default ad unit.
        @JvmStatic
        fun buildImpressionData(
            adEvent: AdShowEvent,
            sessionTracker: UserSessionTracker,
            forceValidImpressionData: Boolean
        ): ImpressionData {
            var adUnitId: String? = null
            val showRequest = adEvent.showRequest
            if (showRequest == null || showRequest.placementRequestResult.networkResult == null) {
                Logger.warn("BaseLifecycleEventConsumer - Impression Data will be incomplete "
                        + "since there is no fill for the placement you're trying to show")

                if (showRequest != null) {
                    adUnitId = showRequest.placementRequestResult.adUnit.id.toString()
                } else {
                    var placement: Placement? = null

                    if (showRequest != null) {
                        placement = showRequest.placementRequestResult.placement
                    } else {
                        // The lookup happens only once the mediation config is loaded, and a
                        // DUMMY_PLACEMENT counts as not found. If no placement is found, a warning
                        // is logged and the ad unit id stays null.
                        val placementId = adEvent.placementId
                        val sdkRegistry = SdkRegistry
                        if (sdkRegistry.mediationConfig.isLoaded) {
                            placement =
                                sdkRegistry.placementsHandler.getPlacementForId(placementId)
                            if (placement === Placement.DUMMY_PLACEMENT) {
                                placement = null
                            }
                        }
                    }

                    if (placement == null) {
                        Logger.warn("BaseLifecycleEventConsumer - There is no placement associated with id: " + adEvent.placementId)
                    } else {
                        adUnitId = placement.defaultAdUnit.id.toString()
                    }
                }

                // The impression count is taken from the current session for this event's ad type.
                return SessionImpressionData(
                    adEvent.adType.placementType,
                    sessionTracker.currentSession.impressionsFor(adEvent.adType),
                    adUnitId,
                    adEvent.mediationRequest.requestId
                )
            }

            val result = showRequest.placementRequestResult.networkResult
            return if (forceValidImpressionData) ImpressionDataInternal.FACTORY.create(
                result!!,
                result.pricingValue,
                sessionTracker
            ) else ImpressionDataInternal.FACTORY.create(
                result!!,
                0.0,
                sessionTracker
            )
        }
    }
}
