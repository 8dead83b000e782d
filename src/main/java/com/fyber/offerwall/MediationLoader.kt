/*
 * Tracks one banner view per placement. For each display request it creates a new banner, moves an
 * existing one to a new spot, or refuses because the spot is taken. The spot each banner occupies
 * is registered in bannerPlacementIds, and the display, swap, hide and destroy methods keep that
 * map in step with banners. Banner show events from the shared stream feed trackDisplayResult,
 * which keeps the last successful show per placement for swapBanner to replay as an impression.
 */
package com.fyber.offerwall

import android.app.Activity
import android.view.View
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.internal.BannerView
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Framework
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor

class MediationLoader(
        val adLifecycleEventStream: AdEvents,
        val analyticsReporter: AdEventReporter,
        executorService: ScheduledThreadPoolExecutor,
        val mainThreadExecutorService: MainThreadExecutor,
        val screenUtils: ScreenUtils
) {

    /**
     * The constructor's pool, typed as ScheduledExecutorService. Event callbacks run on it and
     * each new BannerView receives it.
     */
    val executorService: ScheduledExecutorService = executorService

    /**
     * Maps placement id to its banner view. Only destroyBanner removes entries, so a hidden banner
     * stays here.
     */
    val banners = ConcurrentHashMap<Int, BannerView>()
    /**
     * Maps a spot key to the placement id occupying it. The key is the container's hash code when
     * the options carry a container, and the position otherwise, all in one shared key space.
     */
    val bannerPlacementIds = ConcurrentHashMap<Int, Int>()
    /**
     * Maps placement id to the last banner show event whose display completed with true.
     */
    val adLifecycleEvents = ConcurrentHashMap<Int, AdEvents.AdShowEvent>()

    init {
        subscribeToEvents()
    }

    fun subscribeToEvents() {
        // Only banner show events without skipTracking pass, and the same event goes in as both
        // arguments.
        adLifecycleEventStream.eventStream.addListener(EventStream.EventListener { event ->
            // 1 is the show lifecycle event
            if (event.eventType == 1) {
                (event as AdEvents.AdShowEvent).let { showEvent ->
                    showEvent.takeIf { it.mediationRequest.adType == Constants.AdType.BANNER && !it.skipTracking }
                }?.let { showEvent ->
                    trackDisplayResult(showEvent, event)
                }
            }
        }, executorService)
    }

    fun trackDisplayResult(adShowLifecycleEvent: AdEvents.AdShowEvent, adLifecycleEvent: AdEvents.AdShowEvent) {
        // Notifies this placement's banner view only when both the display and the banner exist.
        adShowLifecycleEvent.adDisplay?.let { banners[adShowLifecycleEvent.mediationRequest.placementId]?.onDisplay(it) }
        adShowLifecycleEvent.adDisplay
                ?.adDisplayedListener
                ?.addListener({ result, _ ->
                    result?.let {
                        // A false or null result leaves any earlier event in place, so each entry
                        // is the latest success.
                        if (result) adLifecycleEvents[adShowLifecycleEvent.mediationRequest.placementId] = adLifecycleEvent
                    }
                }, executorService)
    }

    /**
     * Example: placement 7 has no banner and asks for a spot registered to placement 5. Then
     * positionAlreadyInUse is true, currentPlacementId is 5, and the second branch sends a
     * position-in-use error naming 5.
     */
    fun displayBanner(activity: Activity, mediationRequest: MediationRequest) {
        val placementId = mediationRequest.placementId
        val currentPlacement = banners[placementId]
        // Missing options are created and stored back on the request.
        val internalBannerOptions = mediationRequest.internalBannerOptions
                ?: InternalBannerOptions().apply { mediationRequest.internalBannerOptions = this }

        // A hidden or dying banner for this placement makes the spot count as free. This lets a
        // banner hidden by hideBanner come back through the swap path.
        @Suppress("SimplifiableIfExpression") val positionAlreadyInUse =
                if (currentPlacement != null && (currentPlacement.waitingDestroy.get() || currentPlacement.visibility != View.VISIBLE)) {
                    //the current banner is being destroyed or is hidden
                    false
                } else if (internalBannerOptions.container != null) {
                    //ad container not null
                    bannerPlacementIds.containsKey(internalBannerOptions.container?.hashCode() ?: 0)
                } else {
                    //ad container null
                    bannerPlacementIds.containsKey(internalBannerOptions.position)
                }

        // Null whenever the spot counted as free.
        val currentPlacementId: Int? = if (positionAlreadyInUse) {
            if (internalBannerOptions.container != null) {
                bannerPlacementIds[internalBannerOptions.container?.hashCode() ?: 0]
            } else {
                bannerPlacementIds[internalBannerOptions.position]
            }
        } else {
            null
        }

        when {
            currentPlacement != null && !currentPlacement.waitingDestroy.get() -> {
                //there's a banner already
                if (currentPlacement.internalBannerOptions.equalsExceptPositionOrContainer(internalBannerOptions)) {
                    //the new banner is not the same and is using the same dimensions, we need to reuse the container
                    if (positionAlreadyInUse) {
                        //we can't reuse the container because the current banner view has the same container
                        Logger.debug("BannerController - can't swap views now, banner (placement id - $currentPlacementId) is currently using it")
                    } else {
                        //Make sure that the currently loaded banner is ready
                        if (currentPlacement.loadedFuture.isDone()) {
                            // Reuses the loaded view in the new spot instead of loading another
                            // ad.
                            swapBanner(currentPlacement, placementId, internalBannerOptions, mediationRequest)
                        } else {
                            // Nothing is queued while the current load is pending, so this request
                            // is just dropped.
                            Logger.warn("BannerController - can't swap views now, banner (placement id - $currentPlacementId) is not yet loaded")
                        }
                    }
                } else if (positionAlreadyInUse && currentPlacementId != placementId) {
                    //another placement's banner is at that position or container
                    sendPositionInUseEvent(placementId, currentPlacementId)
                } else {
                    //we can't reuse the container because the current banner has different dimensions
                    destroyBanner(placementId)

                    // destroyBanner above has already removed the old view and unregistered its
                    // spot.
                    Logger.debug("BannerController - Creating a new banner ad")
                    val bannerView = BannerView(activity, placementId, mediationRequest, executorService, mainThreadExecutorService)
                    // Registered before the load starts, so a repeat request for this placement
                    // takes the first branch.
                    banners[placementId] = bannerView
                    bannerCreated(placementId, bannerView.internalBannerOptions)
                    val localAppContext = activity
                    val bannerSubInternalOptions = bannerView.internalBannerOptions
                    // An explicit container wins, then a popup container when the framework is
                    // "unity3d", and a layout controller otherwise; swapBanner chooses in the same
                    // order.
                    bannerView.load(localAppContext, when {
                        bannerSubInternalOptions.container != null -> {
                            ViewGroupBannerListener(bannerSubInternalOptions.container!!)
                        }
                        "unity3d" == Framework.framework -> {
                            PopupBannerContainer(bannerSubInternalOptions, screenUtils, this)
                        }
                        else -> BannerLayoutController(bannerSubInternalOptions)
                    })
                }
            }
            // Only reached when this placement has no banner and the spot key is registered.
            positionAlreadyInUse -> {
                //there's a banner at that position already
                sendPositionInUseEvent(placementId, currentPlacementId)
            }
            else -> {
                //no banner
                Logger.debug("BannerController - Creating a new banner ad")
                // There is no destroyBanner call here, because any banner still mapped to this
                // placement is already waiting for destroy.
                val bannerView = BannerView(activity, placementId, mediationRequest, executorService, mainThreadExecutorService)
                banners[placementId] = bannerView
                bannerCreated(placementId, bannerView.internalBannerOptions)
                val localAppContext = activity
                val bannerSubInternalOptions = bannerView.internalBannerOptions
                bannerView.load(localAppContext, when {
                    bannerSubInternalOptions.container != null -> {
                        ViewGroupBannerListener(bannerSubInternalOptions.container!!)
                    }
                    "unity3d" == Framework.framework -> {
                        PopupBannerContainer(bannerSubInternalOptions, screenUtils, this)
                    }
                    else -> BannerLayoutController(bannerSubInternalOptions)
                })
            }
        }
    }

    /**
     * The registry is updated only if swapContainer succeeds, but the unhide and the impression
     * replay run either way.
     */
    fun swapBanner(currentBanner: BannerView, newPlacementId: Int, internalBannerOptions: InternalBannerOptions, newMediationRequest: MediationRequest) {
        Logger.debug("BannerController - swapping views")
        val currentBannerOptions = currentBanner.internalBannerOptions
        val newBannerListener = if (internalBannerOptions.container != null) {
            ViewGroupBannerListener(internalBannerOptions.container!!)
        } else if ("unity3d" == Framework.framework) {
            PopupBannerContainer(internalBannerOptions, screenUtils, this)
        } else {
            BannerLayoutController(internalBannerOptions)
        }
        //options are compatible, let BannerView handle the swap
        val swapped = currentBanner.swapContainer(internalBannerOptions, newBannerListener)
        if (swapped) {
            //remove the registration of the old position or container
            if (currentBannerOptions.container != null) {
                bannerPlacementIds.remove(currentBannerOptions.container?.hashCode() ?: 0)
            } else {
                bannerPlacementIds.remove(currentBannerOptions.position)
            }
            // When called from displayBanner, newPlacementId is the key the banner was found
            // under, so this rewrites the same entry.
            banners[newPlacementId] = currentBanner
            if (currentBanner.internalBannerOptions.container != null) {
                bannerPlacementIds[currentBanner.internalBannerOptions.container?.hashCode() ?: 0] = newPlacementId
            } else {
                bannerPlacementIds[currentBanner.internalBannerOptions.position] = newPlacementId
            }
        }
        //unhide the banner if it was hidden
        if (currentBanner.visibility != View.VISIBLE) {
            analyticsReporter.unhideBanner(currentBanner.mediationRequest)
            // Visibility changes on the main thread, after the unhide is reported.
            mainThreadExecutorService.submit({ currentBanner.visibility = View.VISIBLE }, true)
        }
        //report the last displayed event of this placement
        val oldEvent = adLifecycleEvents[newPlacementId]
        // oldEvent is null when no successful display was recorded for this placement.
        adLifecycleEventStream.eventStream.sendEvent(AdEvents.AdImpressionEvent(newMediationRequest.placementId, oldEvent))
    }

    /**
     * The view stays in banners while its spot key is freed. Another placement can then take the
     * spot, or this one can come back through swapBanner.
     */
    fun hideBanner(placementId: Int) {
        banners[placementId]?.let { currentBanner ->
            if (currentBanner.visibility != View.GONE) {
                val internalBannerOptions = currentBanner.internalBannerOptions
                if (internalBannerOptions.container != null) {
                    bannerPlacementIds.remove(internalBannerOptions.container?.hashCode() ?: 0)
                } else {
                    bannerPlacementIds.remove(internalBannerOptions.position)
                }
                val mediationRequest = currentBanner.mediationRequest
                // Refresh stops and the hide is reported at once, but the view turns GONE only
                // after its load future completes, on the main thread.
                currentBanner.stopRefresh()
                analyticsReporter.hideBanner(mediationRequest)
                currentBanner.loadedFuture.addListener({
                    currentBanner.visibility = View.GONE
                    (currentBanner.bannerContainer as? PopupBannerContainer)?.hideBanner(currentBanner)
                }, mainThreadExecutorService)
            }
        }
    }

    @Synchronized
    fun destroyBanner(placementId: Int) {
        // The entry is removed before markForDestroy is checked. So it goes even when marking
        // returns false, and then reporting, unregistering and destroying are skipped.
        val currentBanner = banners.remove(placementId)
        if (currentBanner?.markForDestroy() == true) {
            analyticsReporter.destroyBanner(currentBanner.mediationRequest)
            val currentBannerInternalBannerOptions = currentBanner.internalBannerOptions
            if (currentBannerInternalBannerOptions.container != null) {
                bannerPlacementIds.remove(currentBannerInternalBannerOptions.container?.hashCode() ?: 0)
            } else {
                bannerPlacementIds.remove(currentBannerInternalBannerOptions.position)
            }
            //destroy the view once loading has finished
            currentBanner.loadedFuture.addListener({
                // Runs on the main thread once the banner's load future completes.
                currentBanner.destroy()
            }, mainThreadExecutorService)
        }
    }

    /**
     * Sends the refusal as a banner show event carrying an internal error with a CANCELED failure.
     */
    private fun sendPositionInUseEvent(placementId: Int, currentPlacementId: Int?) {
        adLifecycleEventStream.eventStream.sendEvent(
                AdEvents.AdShowEvent(placementId,
                        BannerErrorDisplayResult(DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, "There's already a banner (placement id - $currentPlacementId) at this location. Please destroy it first.", RequestFailure.CANCELED)), Constants.AdType.BANNER))
    }

    /**
     * Overwrites any earlier occupant of the same key.
     */
    private fun bannerCreated(placementId: Int, internalBannerOptions: InternalBannerOptions) {
        if (internalBannerOptions.container != null) {
            bannerPlacementIds[internalBannerOptions.container?.hashCode() ?: 0] = placementId
        } else {
            bannerPlacementIds[internalBannerOptions.position] = placementId
        }
    }

}
