/*
 * Tracks which network models currently have an ad on screen, using a set updated by listeners on
 * each ad display's lifecycle. track() registers the listeners: a displayed event adds the model,
 * and a not-displayed event, a close or a destroyed banner removes it. isInstanceOnScreen then
 * scans the set for a matching instance id and ad type. All listeners run on the given executor,
 * and networkToTrack appears only in log messages.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.display.NetworkModel
import java.util.LinkedHashSet
import java.util.concurrent.ScheduledExecutorService

class OnScreenAdTracker(
    val executorService: ScheduledExecutorService,
    val networkToTrack: String
) {

    /**
     * A set, so repeated displayed events for the same model keep a single entry, and removing an
     * absent model does nothing.
     */
    val trackedModels = LinkedHashSet<NetworkModel>()

    fun track(networkModel: NetworkModel, adDisplay: AdDisplay) {
        adDisplay.adDisplayedListener.addListener({ isDisplayed, _ ->
            Logger.debug(
                "OnScreenAdTracker - adDisplayed event received for ($networkToTrack) with status $isDisplayed"
            )
            Logger.debug("OnScreenAdTracker - networkToTrack before event: ($networkToTrack)")
            // Only an explicit true adds the model; false or null removes it.
            if (isDisplayed == true) {
                trackedModels.add(networkModel)
            } else {
                trackedModels.remove(networkModel)
            }
            Logger.debug("OnScreenAdTracker - networkToTrack after event: ($networkToTrack)")
        }, executorService)
        adDisplay.closeListener.addListener({ _, _ ->
            Logger.debug("OnScreenAdTracker - close event received for ($networkToTrack)")
            Logger.debug("OnScreenAdTracker - networkToTrack before event: ($networkToTrack)")
            trackedModels.remove(networkModel)
            Logger.debug("OnScreenAdTracker - networkToTrack after event: ($networkToTrack)")
        }, executorService)
        adDisplay.displayEventStream.addListener({ result ->
            Logger.debug(
                "OnScreenAdTracker - event $result from display event stream received for ($networkToTrack)"
            )
            Logger.debug("OnScreenAdTracker - networkToTrack before event: ($networkToTrack)")
            if (result.wasBannerDestroyed) {
                trackedModels.remove(networkModel)
            }
            Logger.debug("OnScreenAdTracker - networkToTrack after event: ($networkToTrack)")
        }, executorService)
    }

    /**
     * Linear scan over the tracked models; an empty set gives false.
     */
    fun isInstanceOnScreen(adType: Constants.AdType, instanceId: String): Boolean {
        val isOnScreen = trackedModels.any {
            it.instanceId == instanceId && it.adType == adType
        }
        Logger.debug(
            "OnScreenAdTracker - isInstanceOnScreen? " +
                "(instanceId: $instanceId, adType $adType) -> $isOnScreen"
        )
        Logger.debug("OnScreenAdTracker - networkToTrack: $networkToTrack")
        return isOnScreen
    }
}
