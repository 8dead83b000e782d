/*
 * Turns lifecycle events for interstitial ads, which arrive with an integer placement id, into
 * listener calls that take the id as a string. The base consumer is built with the INTERSTITIAL ad
 * type and the executors and trackers passed in, and this class only overrides its event hooks.
 * Each hook first reads the primary listener and then the secondary listener from the holder. It
 * skips whichever one is unset and calls the same method with the same arguments on each listener
 * that is set.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.sdk.session.UserSessionTracker
import java.util.concurrent.ScheduledExecutorService

/**
 * Forwards interstitial events, keyed by placement id, to both listeners held by the listener handler.
 */
internal class InterstitialEventRelay (
    autoRequestController: AutoRequestController,
    executorService: ScheduledExecutorService,
    uiThreadExecutor: MainThreadExecutor,
    fullscreenAdCloseTimestampTracker: FullscreenCloseTracker,
    userSessionTracker: UserSessionTracker,
    listenerHandler: AdListenerHolder)
        : BaseLifecycleEventConsumer(
            Constants.AdType.INTERSTITIAL, // adType
            autoRequestController,
            executorService,
            uiThreadExecutor,
            fullscreenAdCloseTimestampTracker,
            userSessionTracker) {

    val primaryListeners = listenerHandler
    val secondaryListeners = listenerHandler

    /**
     * Listeners are read again on every event, so one that is set or cleared between events takes
     * effect on the next event. For example, an event for placement 42 reaches both listeners as
     * "42".
     */
    override fun onAdStatusChanged(placementId: Int, available: Boolean) {
        // When no primary listener is set, get() yields null and the block is skipped without
        // affecting the secondary call.
        primaryListeners.listener.get()?.run {
            if (available) {
                onAvailable(placementId.toString())
            } else {
                onUnavailable(placementId.toString())
            }
        }
        // The secondary listener is called after the primary one, on the same thread and with no
        // try/catch between them. An exception thrown by the primary listener therefore keeps this
        // call from running.
        secondaryListeners.secondaryListener.get()?.run {
            if (available) {
                onAvailable(placementId.toString())
            } else {
                onUnavailable(placementId.toString())
            }
        }
    }

    override fun onImpressionRecorded(placementId: Int, impressionData: ImpressionData) {
        primaryListeners.listener.get()?.run {
            onShowFailure(placementId.toString(), impressionData)
        }
        secondaryListeners.secondaryListener.get()?.run {
            onShowFailure(placementId.toString(), impressionData)
        }
    }

    override fun onImpressionReported(placementId: Int, impressionData: ImpressionData) {
        primaryListeners.listener.get()?.run {
            onShow(placementId.toString(), impressionData)
        }
        secondaryListeners.secondaryListener.get()?.run {
            onShow(placementId.toString(), impressionData)
        }
    }

    override fun onAdClickEvent(placementId: Int) {
        primaryListeners.listener.get()?.run {
            onClick(placementId.toString())
        }
        secondaryListeners.secondaryListener.get()?.run {
            onClick(placementId.toString())
        }
    }

    override fun onShowSuccess(placementId: Int) {
        primaryListeners.listener.get()?.run {
            onHide(placementId.toString())
        }
        secondaryListeners.secondaryListener.get()?.run {
            onHide(placementId.toString())
        }
    }

    override fun onAdClosedEvent(placementId: Int) {
        primaryListeners.listener.get()?.run {
            onRequestStart(placementId.toString())
        }
        secondaryListeners.secondaryListener.get()?.run {
            onRequestStart(placementId.toString())
        }
    }
}
