/*
 * Routes HyprMX rewarded placement callbacks to the cached ad that the shared RewardedAdCache
 * holds under the placement's name. Load outcomes use loadedAds. Availability completes the ad's
 * fetch future with the ad, while no-fill completes it with a failure and drops the entry. Display
 * outcomes use displayedAds. A start sends SUCCESS and a reward sets rewardEarned, while a close
 * or a display error removes the entry and completes the ad's AdDisplay. Each callback checks both
 * the registry map and the ad's own adsCache map, so events for a placement with no entry are
 * ignored.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.hyprmx.android.sdk.core.HyprMXErrors
import com.hyprmx.android.sdk.placement.Placement
import com.hyprmx.android.sdk.placement.RewardedPlacementListener

internal object HyprMxRewardedPlacementListener : RewardedPlacementListener {

    /**
     * One object serves every placement this listener receives. Per-placement state lives only in
     * the maps keyed by placement name.
     */
    private val registry = RewardedAdCache

    override fun onAdAvailable(placement: Placement) {
        val rewardedAd = registry.loadedAds[placement.name]
        if (rewardedAd != null) {
            val currentLoadedAd = rewardedAd.adsCache.loadedAds[placement.name]
            if (currentLoadedAd != null) {
                // Availability leaves the entry in loadedAds, unlike onAdNotAvailable, which
                // removes it.
                rewardedAd.fetchFuture.set(DisplayableFetchResult(rewardedAd))
            }
        }
    }

    override fun onAdClosed(placement: Placement, userRewarded: Boolean) {
        val rewardedAd = registry.displayedAds[placement.name]
        if (rewardedAd != null) {
            // Removing the entry means a second close, or a later error for the same placement,
            // finds nothing and is ignored.
            val currentShownAd = rewardedAd.adsCache.displayedAds.remove(placement.name)
            if (currentShownAd != null) {
                // The reward result is rewardEarned, which onAdRewarded sets to true. A close
                // with no reward event reports whatever value it held before.
                rewardedAd.adDisplay.rewardListener.set(rewardedAd.rewardEarned)
                rewardedAd.adDisplay.closeListener.set(true)
            }
        }
    }

    override fun onAdDisplayError(placement: Placement, hyprMXError: HyprMXErrors) {
        val rewardedAd = registry.displayedAds[placement.name]
        if (rewardedAd != null) {
            val adCache = rewardedAd.adsCache.displayedAds
            // The error carries no RequestFailure, and the HyprMX error's toString() becomes its
            // message.
            val currentShownAd = adCache.remove(placement.name)
            if (currentShownAd != null) {
                val displayError = DisplayResult(
                    DisplayResult.Error(
                        DisplayResult.ErrorType.INTERNAL_ERROR,
                        hyprMXError.toString(),
                        null
                    )
                )
                rewardedAd.adDisplay.displayEventStream.sendEvent(displayError)
            }
        }
    }

    override fun onAdExpired(placement: Placement) {}

    override fun onAdNotAvailable(placement: Placement) {
        val rewardedAd = registry.loadedAds[placement.name]
        if (rewardedAd != null) {
            val error = HyprMXErrors.NO_FILL
            // The remove both checks and clears the entry, so a repeated not-available event
            // completes the future only once.
            val currentLoadedAd = rewardedAd.adsCache.loadedAds.remove(placement.name)
            if (currentLoadedAd != null) {
                rewardedAd.fetchFuture.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            error.toRequestFailure(), error.toString()
                        )
                    )
                )
            }
        }
    }

    /**
     * rewardName and rewardValue are unused. Only the flag is recorded here, and onAdClosed
     * reports it.
     */
    override fun onAdRewarded(placement: Placement, rewardName: String, rewardValue: Int) {
        val rewardedAd = registry.displayedAds[placement.name]
        if (rewardedAd != null) {
            val currentShownAd = rewardedAd.adsCache.displayedAds[placement.name]
            if (currentShownAd != null) {
                rewardedAd.rewardEarned = true
            }
        }
    }

    /**
     * The entry stays in displayedAds, so later reward and close events still find it.
     */
    override fun onAdStarted(placement: Placement) {
        val rewardedAd = registry.displayedAds[placement.name]
        if (rewardedAd != null) {
            val currentShownAd = rewardedAd.adsCache.displayedAds[placement.name]
            if (currentShownAd != null) {
                rewardedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
            }
        }
    }
}
