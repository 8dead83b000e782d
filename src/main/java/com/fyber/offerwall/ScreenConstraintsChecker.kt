package com.fyber.offerwall

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.FetchConstraintsWhileOnScreen

/**
 * Utility class to help verify if the requirements to start a new network fetch
 * is allowed by checking the current ad types that are being shown.
 */
object ScreenConstraintsChecker {

    /**
     * Verify if a fetch is allowed
     *
     * @param fetchConstraints the requirements being evaluated
     * @param onScreenAdTracker an instance of the on screen tracker
     *
     * @return true if allowed, false otherwise
     */
    fun isFetchAllowed(
        fetchConstraints: FetchConstraintsWhileOnScreen,
        onScreenAdTracker: OnScreenAdTracker,
        instanceId : String,
        adType : Constants.AdType,
        networkName : String
    ): Boolean {
        // Each branch answers whether a fetch may start now. Where it checks the tracker, the
        // fetch is allowed only when the conflicting ad is not on screen.
        return when (fetchConstraints) {
            FetchConstraintsWhileOnScreen.INSTANCE -> {
                onScreenAdTracker.isInstanceOnScreen(adType, instanceId).also {
                    // networkName is used only in these log lines.
                    Logger.debug("NetworkAdapter - ($networkName) is ($adType -> $instanceId) showing? $it")
                }.not()
            }
            // BANNER_INSTANCE limits only banners. Every other ad type is always allowed.
            FetchConstraintsWhileOnScreen.BANNER_INSTANCE -> {
                if (adType == Constants.AdType.BANNER) {
                    onScreenAdTracker.isInstanceOnScreen(adType, instanceId).also {
                        Logger.debug("NetworkAdapter - ($networkName) is ($adType -> $instanceId) showing? $it")
                    }.not()
                } else {
                    true
                }
            }
            // Any tracked ad of the same type blocks the fetch, whatever its instance.
            FetchConstraintsWhileOnScreen.ADTYPE -> {
                onScreenAdTracker.trackedModels.any { model -> model.adType == adType }.also {
                    Logger.debug("NetworkAdapter - ($networkName) is ($adType) showing? $it")
                }.not()
            }
            // Blocks while anything at all is tracked on screen. An empty tracker allows the
            // fetch.
            FetchConstraintsWhileOnScreen.ALL -> {
                onScreenAdTracker.trackedModels.isEmpty()
            }
            FetchConstraintsWhileOnScreen.NONE ->
                true
        }
    }
}
