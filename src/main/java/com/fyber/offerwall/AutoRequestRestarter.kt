package com.fyber.offerwall

import android.app.Activity
import android.app.Application
import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.offerwall.AdEvents.AdEvent
import com.fyber.offerwall.AdEvents.AdShowEvent
import java.util.Collections
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Keeps track of the auto-requested ads currently on display and, once
 * the user has moved to an activity that does not belong to the ad's
 * network, simulates a close event for them so that auto-requests that
 * seem to be stopped can be rescheduled.
 */
internal class AutoRequestRestarter(
        private val autoRequestController: AutoRequestController,
        private val scheduledExecutor: ScheduledThreadPoolExecutor
) : EventStream.EventListener<AdEvent>, PauseSignal.Listener, ContextReference.ActivityChangeListener {

    private var lastActivityName: String? = null

    /**
     * Synchronized because ads are added and removed from listener callbacks on the scheduled
     * executor while activity changes read the list.
     */
    private val adsOnDisplay : MutableList<AdShowEvent> = Collections.synchronizedList(mutableListOf())

    /**
     * It defines if we want to propagate the close event.
     * It allows to avoid unnecessary multiple close.
     */
    private val isAwaitingRestart = AtomicBoolean(false)

    /**
     * We register AutoRequestRestarter to the pause signal, to know when
     * the activity is changing and to the AdEvents to know when an ad is
     * displayed.
     */
    fun register(
            application: Application,
            contextRef: ContextReference,
            adLifecycleEventStream: AdEvents
    ) {
        // The 500 passed here is handed to the pause-signal callbacks; onResume below is what acts
        // on that signal.
        val restarterSignal = RestartTimerCallbacks(500, "Autorequest restarter signal")
        application.registerActivityLifecycleCallbacks(restarterSignal)
        restarterSignal.listeners.add(this)
        // Ad events are handled on the scheduled executor, not on the thread that emits them.
        adLifecycleEventStream.eventStream.addListener(this, scheduledExecutor)
        contextRef.listeners.add(this)
    }

    override fun onEvent(adEvent: AdEvent) {
        when (adEvent.eventType) {
            // Event type 1 is treated as a show event; every other type is ignored.
            1 -> {
                // we filter out banners
                val adType = adEvent.adType
                if (adType != Constants.AdType.BANNER) {
                    val adShowEvent = adEvent as AdShowEvent
                    val showRequest = adShowEvent.showRequest
                    // We need the placement id to know if it is managed by autorequests
                    when (val placement = if (showRequest != null) showRequest.placementRequestResult.placement
                            else SdkRegistry
                                    .takeIf { SdkRegistry.mediationConfig.isLoaded }
                                    ?.run { placementsHandler.getPlacementForId(adShowEvent.placementId) }
                                    ?.takeUnless { it === Placement.DUMMY_PLACEMENT }) {
                        null -> {}
                        else -> {
                            if (autoRequestController.isAutoRequestEnabled(placement.id, adType)) {
                                adShowEvent.adDisplay?.let { adDisplay ->
                                    adDisplay.adDisplayedListener?.addListener({ showSuccessful, _ ->
                                        if (showSuccessful == true) {
                                            // An ad is tracked only after its display succeeded,
                                            // and it is dropped again when its close listener
                                            // fires, including the simulated close from onResume.
                                            adsOnDisplay.add(adShowEvent)
                                            adDisplay.closeListener.addListener(
                                                    { _, _ ->
                                                        adsOnDisplay.remove(adShowEvent)
                                                    },
                                                    scheduledExecutor
                                            )
                                        }
                                    }, scheduledExecutor)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Triggered by the pause signal: if we are waiting to restart, the
     * onClose event is triggered.
     */
    override fun onResume(pauseSignal: PauseSignal) {
        // compareAndSet makes sure one activity change leads to at most one round of simulated
        // closes, even if several resumes follow.
        if (isAwaitingRestart.compareAndSet(true, false)) {
            // We emulate the close to dispatch the next request
            // for each ad which is currently on display
            synchronized(adsOnDisplay) { adsOnDisplay.toList() }.forEach {
                it.adDisplay?.let { ad ->
                    val mediationRequest = it.mediationRequest
                    val log = String.format(
                            "Autorequest for placement - %s and ad type - %s seems to be stopped. Let's `reboot` it...",
                            mediationRequest.placementId,
                            mediationRequest.adType
                    )
                    Logger.debug(log)
                    // Setting the close listener to true looks like a real close to the
                    // auto-request logic, so it can schedule the next request.
                    ad.closeListener.set(true)
                }
            }
        }
    }

    override fun onActivityChanged(contextReference: ContextReference, activity: Activity?) {
        activity?.let {
            val previousName = lastActivityName
            // toString identifies the activity instance, so a new instance of the same class still
            // counts as a change.
            val currentName = activity.toString()
            lastActivityName = currentName
            isAwaitingRestart.set(

                    // We only care about when we switch between
                    // different activities
                    currentName != previousName &&
                            !it.localClassName.let { currentActivityName ->

                        synchronized(adsOnDisplay) {
                            adsOnDisplay.any {
                                it.showRequest?.placementRequestResult?.networkResult?.networkAdapter?.activities?.contains(currentActivityName) == true
                            }
                        }
                    }
            )
        }
    }

    override fun onPause(pauseSignal: PauseSignal) {}
}
