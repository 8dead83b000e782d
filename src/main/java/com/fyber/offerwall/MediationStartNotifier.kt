/*
 * Reports network adapter start outcomes and the overall start or failure of mediation. Each
 * adapter report first sends an analytics event through the reporter's blocking sender. Then, for
 * every network except FYBERMARKETPLACE, it posts a callback to mediationStartedListener on the
 * main thread. Setting fairBidListener also replaces mediationStartedListener, so both can hold
 * the same object. Mediation-level success and failure go to fairBidListener.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.FairBidListener
import com.fyber.fairbid.ads.mediation.MediatedNetwork
import com.fyber.fairbid.ads.mediation.MediationStartedListener
import com.fyber.fairbid.ads.mediation.renamedNetworks
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.properties.Delegates

class MediationStartNotifier internal constructor(
        private val mainThreadExecutor: MainThreadExecutor,
        private val reporter: AdEventReporter
) {

    /**
     * Set directly or through the fairBidListener observer; a later assignment to fairBidListener
     * overwrites a value set here.
     */
    internal var mediationStartedListener: MediationStartedListener? = null

    /**
     * Lets reportMediationFailed deliver mediationFailedToStart at most once per notifier, even
     * with concurrent callers.
     */
    private val startFailureReported = AtomicBoolean(false)

    var fairBidListener: FairBidListener? by Delegates.observable<FairBidListener?>(null) { _, _, newValue ->
        mediationStartedListener = newValue
    }

    fun reportAdapterNotFound(name: String) {
        val reason = AdapterErrorCode.ADAPTER_NOT_FOUND
        reporter.eventFactory.create(EventType.ADAPTER_START_FAILURE).apply {
            params["error_message"] = "Adapter not found"
            instanceParams = EventNetworkName(name)
        }.also { reporter.blockingEventSender.dispatch(it, false) }

        // The comparison ignores case, so any casing of the marketplace name still sends its event
        // but skips the listener callback.
        if (!Network.FYBERMARKETPLACE.canonicalName.equals(name, ignoreCase = true)) {
            // The listener is captured here, so it still gets this callback even if it is replaced
            // before the task runs.
            mediationStartedListener?.let { listener ->
                mainThreadExecutor.submit({
                    // The raw name goes through renamedNetworks, and no version is passed because
                    // there is no adapter to supply one.
                    listener.onNetworkFailedToStart(
                            MediatedNetwork(renamedNetworks(name), null),
                            reason.description
                    )
                }, true)
            }
        }
    }

    fun notifyMediationStarted() {
        fairBidListener?.let { listener ->
            mainThreadExecutor.submit({ listener.mediationStarted() }, true)
        }
    }

    fun reportAdapterStarted(adapter: NetworkAdapter) {
        val adapterName = adapter.canonicalName
        reporter.eventFactory.create(EventType.ADAPTER_START_SUCCESS).apply {
            instanceParams = EventNetworkName(adapterName)
        }.also { reporter.blockingEventSender.dispatch(it, false) }

        if (!Network.FYBERMARKETPLACE.canonicalName.equals(adapter.canonicalName, ignoreCase = true)) {
            mediationStartedListener?.let { listener ->
                mainThreadExecutor.submit({
                    listener.onNetworkStarted(
                            MediatedNetwork(adapter.marketingName, adapter.marketingVersion)
                    )
                }, true)
            }
        }
    }

    fun reportAdapterFailed(adapter: NetworkAdapter, reason: AdapterErrorCode) {
        val adapterName = adapter.canonicalName
        reporter.eventFactory.create(EventType.ADAPTER_START_FAILURE).apply {
            params["error_message"] = reason.description
            instanceParams = EventNetworkName(adapterName)
        }.also { reporter.blockingEventSender.dispatch(it, false) }

        if (!Network.FYBERMARKETPLACE.canonicalName.equals(adapter.canonicalName, ignoreCase = true)) {
            mediationStartedListener?.let { listener ->
                val version = if (adapter.isOnBoard) adapter.marketingVersion else null

                mainThreadExecutor.submit({
                    listener.onNetworkFailedToStart(
                            MediatedNetwork(adapter.marketingName, version),
                            reason.description
                    )
                }, true)
            }
        }
    }

    fun reportMediationFailed(errorCode: Int, errorMessage: String) {
        if (startFailureReported.compareAndSet(false, true)) {
            // If fairBidListener is null when the first failure arrives, the flag is still set, so
            // later failures are not delivered either.
            fairBidListener?.let { listener ->
                mainThreadExecutor.submit({
                    listener.mediationFailedToStart(errorMessage, errorCode)
                }, true)
            }
        }
    }
}
