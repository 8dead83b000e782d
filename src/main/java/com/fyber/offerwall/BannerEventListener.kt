/*
 * Routes banner ad lifecycle events to the publisher's banner callbacks on a main-thread executor.
 * onEvent filters by ad type and kind. Request starts and impressions are forwarded directly, and
 * a failed show becomes an error. A successful show instead attaches listeners to the display's
 * first-result, stored-impression and click futures, and those listeners drop their callbacks once
 * the mediation request is cancelled. Error paths ask AutoRequestController to retry the
 * placement, while show paths remove and cancel any pending retry state for that placement.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.offerwall.AdEvents.AdEvent
import com.fyber.offerwall.AdEvents.AdImpressionEvent
import com.fyber.offerwall.AdEvents.AdShowEvent
import java.util.concurrent.Executor

/**
 * Banner event listener that dispatches ad lifecycle events to client-facing listeners.
 *
 * This class implements the EventListener pattern to receive banner-related events from the ad lifecycle
 * and dispatch them to both primary and secondary listener holders.
 */
internal class BannerEventListener(
    private val autoRequestController: AutoRequestController,
    uiExecutorService: MainThreadExecutor,
    listenerHandler: AdListenerHolder
) : EventStream.EventListener<AdEvent> {
    /**
     * Every callback this class sends to listeners is posted here, including the future listeners
     * bound in bindDisplayCallbacks and the store-update listener, so client code always runs on
     * this executor.
     */
    private val uiExecutor: Executor = uiExecutorService
    /**
     * Both handler fields hold the same AdListenerHolder. This one is read only for
     * bannerListener, and the secondary one only for secondaryBannerListener.
     */
    private val primaryListenerHandler: AdListenerHolder = listenerHandler
    private val secondaryListenerHandler: AdListenerHolder = listenerHandler

    override fun onEvent(event: AdEvent) {
        // Events of any other ad type fall through with no effect.
        if (event.adType == Constants.AdType.BANNER) {
            when (event.kind()) {
                AdEvent.Kind.SHOW -> {
                    val showEvent = event as AdShowEvent
                    // A failed show has no display to watch, so its error is reported at once. A
                    // successful show defers its callbacks to the display futures bound below.
                    if (showEvent.isFailure) {
                        uiExecutor.execute {
                            dispatchDisplayResult(this, event, showEvent)
                        }
                    } else {
                        bindDisplayCallbacks(showEvent)
                    }
                }

                AdEvent.Kind.REQUEST_START -> {
                    uiExecutor.execute {
                        dispatchRequestStart(this, event)
                    }
                }

                AdEvent.Kind.IMPRESSION -> {
                    val impressionEvent = event as AdImpressionEvent
                    // An impression whose showEvent is null is dropped before any callback is
                    // posted.
                    val mediationRequest = impressionEvent.showEvent ?: return
                    // The third argument is true only when the show did not fail; a failed show
                    // still yields impression data, built with false.
                    val impressionData = BaseLifecycleEventConsumer.buildImpressionData(
                        mediationRequest,
                        SdkRegistry.mediationManager.userSessionTracker,
                        !mediationRequest.isFailure
                    )
                    uiExecutor.execute {
                        dispatchShow(this, event, impressionData)
                    }
                }

                else -> {
                }
            }
        }
    }

    /**
     * Handles display errors by notifying both primary and secondary listeners.
     */
    private fun onDisplayError(instanceId: Int, result: DisplayResult) {
        // The retry is requested before either listener hears of the error. Both receive a
        // BannerError built from the result's message and the request failure of its error, which
        // is null when the result carries no error.
        autoRequestController.retryRequest(instanceId, Constants.AdType.BANNER)
        primaryListenerHandler.bannerListener.get()?.onError(
            instanceId.toString(), BannerError(
                result.errorMessage,
                result.error?.requestFailure
            )
        )
        secondaryListenerHandler.secondaryBannerListener.get()?.onError(
            instanceId.toString(), BannerError(
                result.errorMessage,
                result.error?.requestFailure
            )
        )
    }

    /**
     * Binds display callbacks to handle ad display events.
     */
    private fun bindDisplayCallbacks(showEvent: AdShowEvent) {
        // With no display there is nothing to listen on, so no load, show or click callback fires
        // for this show.
        val adDisplay = showEvent.adDisplay ?: return
        val mediationRequest = showEvent.mediationRequest
        val instanceId = showEvent.placementId
        // Refreshes skip the first-display-result path, so onLoad and display errors are reported
        // only for initial loads; stored impressions and clicks are still bound for both.
        val isRefresh = mediationRequest.isRefresh

        if (!isRefresh) {
            // Handle display result for non-refresh ads
            adDisplay.displayEventStream.firstEventFuture.addListener({ result, _ ->
                handleDisplayResult(mediationRequest, this, instanceId, showEvent, result!!)
            }, uiExecutor)
        }

        // Handle ad displayed callback
        adDisplay.adDisplayedListener.addListener({ isStored, error ->
            handleImpressionStored(mediationRequest, this, isRefresh, instanceId, showEvent, isStored, error)
        }, uiExecutor)

        // Handle ad click callback
        adDisplay.clickEventStream.firstEventFuture.addListener({
            // Click forwarding is tied to the click stream's first-event future and is still
            // subject to the cancellation check in dispatchClick.
            dispatchClick(mediationRequest, this, instanceId)
        }, uiExecutor)
    }

    companion object {
        private fun dispatchRequestStart(
            owner: BannerEventListener,
            event: AdEvent
        ) {
            // The placement id is sent to both listeners as a string, the same form every other
            // callback uses.
            val instanceId = event.placementId
            owner.primaryListenerHandler.bannerListener.get()?.onRequestStart(
                instanceId.toString()
            )
            owner.secondaryListenerHandler.secondaryBannerListener.get()?.onRequestStart(
                instanceId.toString()
            )
        }

        private fun dispatchShow(
            owner: BannerEventListener,
            event: AdEvent,
            impressionData: ImpressionData
        ) {
            val instanceId = event.placementId
            // A show ends the retry cycle. The state is removed from the map, flagged cancelled,
            // and its pending future is cancelled with false, which does not interrupt a task that
            // is already running.
            owner.autoRequestController.retryStates.remove(instanceId)?.let {
                it.cancelled = true
                it.retryFuture?.cancel(false)
                Logger.debug("AutoRequestController - Stopping retry mechanism for $instanceId")
            }
            owner.primaryListenerHandler.bannerListener.get()?.onShow(instanceId.toString(), impressionData)
            owner.secondaryListenerHandler.secondaryBannerListener.get()?.onShow(instanceId.toString(), impressionData)
        }

        private fun dispatchDisplayResult(
            owner: BannerEventListener,
            event: AdEvent,
            showEvent: AdShowEvent
        ) {
            val instanceId = event.placementId
            // The failed show event's own displayResult supplies the message and failure reason
            // used for the error.
            owner.onDisplayError(instanceId, showEvent.displayResult)
        }

        private fun handleDisplayResult(
            mediationRequest: MediationRequest,
            owner: BannerEventListener,
            instanceId: Int,
            showEvent: AdShowEvent,
            result: DisplayResult
        ) {
            // A cancelled request produces no callback from the display result at all.
            if (!mediationRequest.isCancelled()) {
                if (result.isSuccess) {
                    // onLoad needs a live banner view. For example, isSuccess true, bannerWrapper
                    // null and wasBannerDestroyed false yields an UNKNOWN error plus a retry; if
                    // wasBannerDestroyed is true, nothing is reported.
                    if (result.bannerWrapper?.isViewAvailable() == true) {
                        owner.primaryListenerHandler.bannerListener.get()?.onLoad(instanceId.toString())
                        owner.secondaryListenerHandler.secondaryBannerListener.get()?.onLoad(instanceId.toString())
                    } else if (!result.wasBannerDestroyed) {
                        // The network name only feeds the error text and falls back to "[unknown]"
                        // when the request has no network model.
                        val networkName = mediationRequest.networkModel?.name ?: "[unknown]"
                        val error = BannerError(
                            "Something unexpected happened - received  AdShowLifecycleEvent: " + showEvent +
                                    " but there's no Banner View from " + networkName +
                                    " to be attached on screen",
                            RequestFailure.UNKNOWN
                        )
                        owner.autoRequestController.retryRequest(instanceId, Constants.AdType.BANNER)
                        owner.primaryListenerHandler.bannerListener.get()?.onError(instanceId.toString(), error)
                        owner.secondaryListenerHandler.secondaryBannerListener.get()?.onError(
                            instanceId.toString(),
                            error
                        )
                    }
                } else {
                    owner.onDisplayError(instanceId, result)
                }
            }
        }

        private fun handleImpressionStored(
            mediationRequest: MediationRequest,
            owner: BannerEventListener,
            isRefresh: Boolean,
            instanceId: Int,
            showEvent: AdShowEvent,
            isStored: Boolean?,
            error: Throwable?
        ) {
            if (!mediationRequest.isCancelled()) {
                // A null isStored counts as not stored. When it is stored, onShow waits for the
                // request's impression-store update rather than firing here.
                if (isStored != null && isStored) {
                    mediationRequest.addImpressionStoreUpdatedListener({ newScoreStored: Boolean?, throwable: Throwable? ->
                        notifyShowAfterStore(
                            showEvent,
                            owner,
                            instanceId,
                            newScoreStored,
                            throwable
                        )
                    }, owner.uiExecutor)
                } else if (!isRefresh) {
                    // Only initial loads report a storing failure; for a refresh, the failure is
                    // dropped with no error and no retry. The message falls back to text naming
                    // the instance id when the error is missing or has no message.
                    val bannerError = BannerError(
                        error?.message ?: "Unknown error while displaying banner - $instanceId",
                        RequestFailure.UNKNOWN
                    )
                    owner.autoRequestController.retryRequest(instanceId, Constants.AdType.BANNER)
                    owner.primaryListenerHandler.bannerListener.get()?.onError(
                        instanceId.toString(),
                        bannerError
                    )
                    owner.secondaryListenerHandler.secondaryBannerListener.get()?.onError(
                        instanceId.toString(),
                        bannerError
                    )
                }
            }
        }

        private fun notifyShowAfterStore(
            showEvent: AdShowEvent, owner: BannerEventListener, instanceId: Int,
            isStored: Boolean?, error: Throwable?
        ) {
            // Impression data is always built with true here, whatever stored flag or throwable
            // the store update delivered.
            val impressionData = BaseLifecycleEventConsumer.buildImpressionData(
                showEvent,
                SdkRegistry.mediationManager.userSessionTracker,
                true
            )
            // This is the same retry shutdown as in dispatchShow, done before onShow reaches the
            // listeners.
            owner.autoRequestController.retryStates.remove(instanceId)?.let {
                it.cancelled = true
                it.retryFuture?.cancel(false)
                Logger.debug("AutoRequestController - Stopping retry mechanism for $instanceId")
            }
            owner.primaryListenerHandler.bannerListener.get()?.onShow(instanceId.toString(), impressionData)
            owner.secondaryListenerHandler.secondaryBannerListener.get()?.onShow(instanceId.toString(), impressionData)
        }

        private fun dispatchClick(mediationRequest: MediationRequest, owner: BannerEventListener, instanceId: Int) {
            // Clicks on a cancelled request are not forwarded.
            if (!mediationRequest.isCancelled()) {
                owner.primaryListenerHandler.bannerListener.get()?.onClick(instanceId.toString())
                owner.secondaryListenerHandler.secondaryBannerListener.get()?.onClick(instanceId.toString())
            }
        }
    }
}
