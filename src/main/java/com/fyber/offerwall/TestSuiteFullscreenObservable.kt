/*
 * Drives fetch and show of a fullscreen placement for the test suite and keeps the observable's
 * state in step. load sets loading, notifies observers and fetches. On the callback executor it
 * then clears loading, records fill or posts failure events, and notifies again. show displays
 * through the controller, refreshes availability on close and reports a failed first display
 * event.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import com.fyber.offerwall.TestSuiteNetworkController.PlacementData

internal class TestSuiteFullscreenObservable(
    placementData: PlacementData,
    loader: TestSuiteNetworkController
) : TestSuitePlacementObservable(placementData, loader) {

    override fun load() {
        isLoading = true

        notifyObservers()

        loader.fetch(placementData, null)
            .addListener(listener@{ result: FetchResult?, error: Throwable? ->
                isLoading = false

                if (result != null) {
                    if (result.isSuccess) {
                        isAvailable = true
                        postEvent(WaterfallAuction.EntryState.FILL, placementData)
                    } else {
                        refreshAvailability()
                        val failure = result.fetchFailure

                        if (failure != null) {
                            // NO_FILL is compared by identity. Before posting NO_FILL it also
                            // sends message 10 with the instance id to the main-thread bus. Any
                            // other failure type, a missing failure or a null result posts a fetch
                            // failure and ADAPTER_ERROR instead.
                            if (failure.errorType === RequestFailure.NO_FILL) {
                                val message = EventBus.eventBusMainThread.obtainMessage(10)
                                message.obj = placementData.instanceId
                                EventBus.eventBusMainThread.sendMessage(message)
                                postEvent(WaterfallAuction.EntryState.NO_FILL, placementData)
                            } else {
                                postFetchFailure(failure)
                                postEvent(WaterfallAuction.EntryState.ADAPTER_ERROR, placementData)
                            }
                        } else {
                            postFetchFailure(FetchFailure.UNKNOWN)
                            postEvent(WaterfallAuction.EntryState.ADAPTER_ERROR, placementData)
                        }
                    }
                } else {
                    refreshAvailability()
                    postFetchFailure(FetchFailure.UNKNOWN)
                    postEvent(WaterfallAuction.EntryState.ADAPTER_ERROR, placementData)
                }

                // Reached on every branch, so observers see isLoading false once the fetch
                // callback has run.
                notifyObservers()
            }, callbackExecutor)
    }

    override fun show() {
        val display = loader.show(placementData)
        display.closeListener.addListener(Runnable {
            refreshAvailability()
            notifyObservers()
        }, callbackExecutor)

        // Only the first display event is handled. A success posts nothing and a failure posts its
        // error description. A future that completes without an event also refreshes availability
        // and notifies observers.
        display.displayEventStream.firstEventFuture.addListener(objectListener@{ event: DisplayResult?, error: Throwable? ->
            if (event != null) {
                if (!event.isSuccess) {
                    val eventError = event.error
                    if (eventError != null) {
                        postError(eventError.description)
                    } else {
                        postError("Unknown error")
                    }
                }
            } else {
                refreshAvailability()
                notifyObservers()

                if (error != null) {
                    postError(error.message)
                } else {
                    postError("Unknown error")
                }
            }
        }, callbackExecutor)

        // Runs synchronously once both listeners are registered; the listeners themselves fire on
        // callbackExecutor.
        refreshAvailability()
    }
}
