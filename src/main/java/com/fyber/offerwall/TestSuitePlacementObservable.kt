/*
 * Tracks one test suite placement's state for observers and posts its results to the test suite
 * EventBus on the main thread. Availability is computed at construction and again on each
 * refreshAvailability() call, and observers hear of it only when it flips. Subclasses provide
 * load() and show() and report through postFetchFailure, postError and postEvent. Each of these
 * sends a message that carries the placement's instance id.
 */
package com.fyber.offerwall

import android.text.TextUtils
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import com.fyber.offerwall.TestSuiteNetworkController.PlacementData
import com.fyber.offerwall.WaterfallAuction.EntryState
import com.fyber.offerwall.WaterfallAuction.EntryStateEvent
import java.util.Observable

internal open class TestSuitePlacementObservable(val placementData: PlacementData,
                              val loader: TestSuiteNetworkController) : Observable() {

    var isAvailable: Boolean = false
    var isLoading: Boolean = false
    var isShowing: Boolean = false
    val callbackExecutor = mainThreadExecutor
    private var changed = false

    init {
        refreshAvailability()
    }

    companion object {
        private val mainThreadExecutor = MainThreadExecutor.getInstance()

        @JvmStatic
        fun postEvent(entryState: EntryState, placementData: PlacementData) {
            // When nothing listens for this message kind, no EntryStateEvent is built or sent.
            if(EventBus.hasReceivers(16)) {
                val adType = placementData.adType
                val networkName = placementData.networkName
                val instanceId = placementData.instanceId
                val entryStateEvent = EntryStateEvent(entryState, networkName, instanceId)
                EventBus.eventBusMainThread.obtainMessage(16).also {
                    it.obj = entryStateEvent
                    EventBus.eventBusMainThread.sendMessage(it)
                }
            }
        }
    }

    fun refreshAvailability() {
        val wasAvailable = isAvailable
        // Banners always count as available, while other types ask the adapter whether the
        // instance is ready. Example: going from false to true marks a change and notifies
        // observers, but going from true to true does nothing.
        isAvailable = placementData.adType == Constants.AdType.BANNER || loader.adapter.isReady(placementData.adType, placementData.instanceId)
        if(isAvailable != wasAvailable) {
            setChanged()
            super.notifyObservers()
        }
    }

    /**
     * Unlike refreshAvailability, this always notifies, because setChanged() runs first and
     * java.util.Observable skips notification without it.
     */
    override fun notifyObservers() {
        setChanged()
        super.notifyObservers()
    }

    /** Fetches the instance (the rows of full-screen instances). */
    open fun load() {}

    /** Shows the fetched instance. */
    open fun show() {}

    fun postFetchFailure(fetchFailure: FetchFailure) {
        val loadStateEventNotification = EventBus.eventBusMainThread.obtainMessage(9)
        loadStateEventNotification.obj = Pair(placementData.instanceId, fetchFailure)
        EventBus.eventBusMainThread.sendMessage(loadStateEventNotification)
    }

    fun postError(errorMessage: String?) {
        // TextUtils.isEmpty covers both null and "", so either one becomes "Unknown error".
        val msg = if (TextUtils.isEmpty(errorMessage)) "Unknown error" else errorMessage
        val loadStateEventNotification = EventBus.eventBusMainThread.obtainMessage(11)
        loadStateEventNotification.obj = Pair(placementData.instanceId, msg)
        EventBus.eventBusMainThread.sendMessage(loadStateEventNotification)
    }
}
