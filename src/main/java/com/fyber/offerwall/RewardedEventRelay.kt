package com.fyber.offerwall

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.sdk.session.UserSessionTracker
import java.util.concurrent.ScheduledExecutorService

/**
 * Forwards rewarded lifecycle events to both the rewarded and the rewarded interstitial listeners.
 * Placement IDs are passed as strings.
 */
internal class RewardedEventRelay(
    autoRequestController: AutoRequestController,
    executorService: ScheduledExecutorService,
    uiThreadExecutor: MainThreadExecutor,
    fullscreenAdCloseTimestampTracker: FullscreenCloseTracker,
    userSessionTracker: UserSessionTracker,
    private val listenerHandler: AdListenerHolder
) : BaseLifecycleEventConsumer(Constants.AdType.REWARDED, autoRequestController, executorService, uiThreadExecutor, fullscreenAdCloseTimestampTracker, userSessionTracker) {

    /**
     * Holds the same holder as listenerHandler. The rewarded interstitial calls go through this
     * reference.
     */
    private val listenerHandlerCopy: AdListenerHolder = listenerHandler

    /**
     * Notifies both rewarded listeners whether the ad is available or not.
     * @param placementId Rewarded ad placement ID
     * @param isAvailable Whether the ad is available or not
     */
    override fun onAdStatusChanged(placementId: Int, isAvailable: Boolean) {
        // Each listener is read from its holder on every call, so later registration or clearing
        // takes effect. An unset listener is skipped.
        listenerHandler.rewardedAdListener.get()?.let {
            // Placement IDs reach the listeners as decimal strings, e.g. 1234 becomes "1234".
            if (isAvailable) {
                it.onAvailable(placementId.toString())
            } else {
                it.onUnavailable(placementId.toString())
            }
        }

        // The rewarded interstitial listener is told second, after the rewarded one, on every
        // status change.
        listenerHandlerCopy.rewardedInterstitialAdListener.get()?.let {
            if (isAvailable) {
                it.onAvailable(placementId.toString())
            } else {
                it.onUnavailable(placementId.toString())
            }
        }
    }

    /**
     * Both listeners receive the same impression data object.
     */
    override fun onImpressionRecorded(placementId: Int, impressionData: ImpressionData) {
        listenerHandler.rewardedAdListener.get()?.onShowFailure(placementId.toString(), impressionData)
        listenerHandlerCopy.rewardedInterstitialAdListener.get()?.onShowFailure(placementId.toString(), impressionData)
    }

    override fun onImpressionReported(placementId: Int, impressionData: ImpressionData) {
        listenerHandler.rewardedAdListener.get()?.onShow(placementId.toString(), impressionData)
        listenerHandlerCopy.rewardedInterstitialAdListener.get()?.onShow(placementId.toString(), impressionData )
    }

    /**
     * Each listener is read on every call. One that is unset is skipped while the other is still
     * told.
     */
    override fun onAdClickEvent(placementId: Int) {
        listenerHandler.rewardedAdListener.get()?.onClick(placementId.toString())
        listenerHandlerCopy.rewardedInterstitialAdListener.get()?.onClick(placementId.toString())
    }

    override fun onShowSuccess(placementId: Int) {
        listenerHandler.rewardedAdListener.get()?.onHide(placementId.toString())
        listenerHandlerCopy.rewardedInterstitialAdListener.get()?.onHide(placementId.toString())
    }

    /**
     * Notifies both rewarded listeners that a request started.
     * @param placementId Rewarded ad placement ID
     */
    override fun onAdClosedEvent(placementId: Int) {
        listenerHandler.rewardedAdListener.get()?.onRequestStart(placementId.toString())
        listenerHandlerCopy.rewardedInterstitialAdListener.get()?.onRequestStart(placementId.toString())
    }

    /**
     * Forwards the reward completion of the displayed ad to the rewarded listener.
     *
     * @param adShowLifecycleEvent the show event with the placement ID and the mediated network's
     * display object (that exposes the reward listener as well)
     */
    override fun listenToDisplay(adShowLifecycleEvent: AdEvents.AdShowEvent) {
        // Base-class handling runs first, then the reward listener is attached.
        super.listenToDisplay(adShowLifecycleEvent)
        // Read before attaching, so the callback keeps this event's placement ID even when it runs
        // later.
        val placementId = adShowLifecycleEvent.placementId
        // Inside the callback, a null completion value is reported as not rewarded (false).
        val adDisplay = adShowLifecycleEvent.adDisplay
        // With no display object, the safe call skips the whole chain and nothing is attached.
        adDisplay?.rewardListener?.addListener({ completed, _ ->
            val rewarded = completed != null && completed
            // Only the rewarded listener is told about completion. This runs on the base class's
            // executor.
            listenerHandler.rewardedAdListener.get()?.onCompletion(placementId.toString(), rewarded)
        }, executor)
    }
}
