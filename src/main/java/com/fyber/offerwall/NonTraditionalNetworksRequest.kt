/*
 * Fetches each non-traditional network instance of a mediation request and keeps one FetchHandle
 * per handled entry in instanceFetches. For each entry, fetchNonTraditionalNetworks looks up the
 * started adapter and skips capped instances. It then either stores a handle that has already
 * failed (adapter not started, or ad type unsupported) or calls the adapter's fetch and hooks
 * onFetchResult to its future on executorService. onFetchResult turns each finished fetch into
 * fill, no-fill or adapter-not-started analytics and an entry status. Statuses go out through
 * sendInstanceStatus onto the event bus, and once stopped is set, later results are ignored.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Fetches the instances of the non-traditional networks of a mediation request.
 */
internal class NonTraditionalNetworksRequest(
    val mediationRequest: MediationRequest,
    private val placement: Placement,
    private val nonTraditionalNetworks: List<NetworkModel>,
    val adapterPool: AdapterPool,
    private val impressionsStore: FrequencyCapper,
    private val screenUtils: ScreenUtils,
    val fetchResultFactory: FetchResult.Factory,
    val analyticsReporter: AdEventReporter,
    val clockHelper: Utils.ClockHelper,
    private val executorService: ScheduledExecutorService,
) {

    /**
     * Insertion order follows nonTraditionalNetworks. Capped entries never get a handle, and a
     * network model that appears twice keeps only its last handle.
     */
    val instanceFetches: MutableMap<NetworkModel, FetchHandle> = LinkedHashMap()
    /** The results of the fetches, once PlacementRequest has collected them for its audit. */
    val pendingRequests = mutableListOf<NetworkResult>()
    /**
     * Checked first in onFetchResult. After it is set, results that arrive later produce no
     * analytics and no status.
     */
    val stopped = AtomicBoolean(false)

    /**
     * Fetches non-traditional network instances
     */
    fun fetchNonTraditionalNetworks() {

        for (entry in nonTraditionalNetworks) {
            val name = entry.name
            Logger.debug("NonTraditionalNetworksRequest - checking entry: $name [${entry.instanceId}]")
            // The lookup is synchronized on the pool. The entry goes on only if an adapter exists
            // and its start future is still pending or has completed with true; otherwise the else
            // branch marks it as not started.
            val adNetwork = synchronized(adapterPool) {
                adapterPool.getNetworkAdapterForStartedNetwork(name, true)
            }

            //Check if the adapter is started
            if (adNetwork != null && (!adNetwork.adapterStarted.isDone || FutureUtils.guaranteedGet(adNetwork.adapterStarted, false))) {

                //Check if the instance is capped
                if (entry.isCapped(impressionsStore)) {
                    // A capped instance only gets a status: no handle, no analytics and no fetch.
                    sendInstanceStatus(entry, WaterfallAuction.EntryState.CAPPED)
                    Logger.debug("NonTraditionalNetworksRequest - $name - Ad fetch not allowed for network")
                    continue
                }

                // Banner options from the mediation request are copied only for banner placements,
                // so that isFetchSupported can check the banner size.
                val fetchOptions = FetchOptions.Builder(name, placement.adType, screenUtils).apply {
                    instanceId = entry.instanceId
                    setPlacement(this@NonTraditionalNetworksRequest.placement)
                    if (adType == Constants.AdType.BANNER) {
                        internalBannerOptions = mediationRequest.internalBannerOptions
                    }
                }.build()

                //If the adapter doesn't support the ad type (or banner size)
                if (!adNetwork.isFetchSupported(fetchOptions)) {
                    val adType = fetchOptions.adTypeName()
                    val message = "The " + adNetwork.marketingName + " adapter does not support " + adType + " yet."
                    Logger.debug("NonTraditionalNetworksRequest - $name does not support $adType yet.")
                    // The handle is completed at once with a failure result and has no listener,
                    // so onFetchResult never runs for it and its status is sent directly below.
                    val instanceFetch = FetchHandle(clockHelper.getCurrentTimeMillis())
                    instanceFetch.future.set(fetchResultFactory.getFailedFetchResult(
                        FetchFailure(
                            RequestFailure.UNSUPPORTED_AD_TYPE,
                            message
                        )))
                    instanceFetches[entry] = instanceFetch
                    // The ad type comes from fetchOptions. If the adapter supports it in general,
                    // the only remaining reason is the size: for example, a BANNER-capable adapter
                    // that rejects the requested size is reported as "Unsupported banner size".
                    val microMessage =
                        if (adNetwork.allAdTypeCapabilities.contains(fetchOptions.adType)) "Unsupported banner size" else "Unsupported ad type"
                    analyticsReporter.reportTpnUnsupportedAdType(mediationRequest, entry, microMessage)
                    sendInstanceStatus(entry, WaterfallAuction.EntryState.UNSUPPORTED_AD_TYPE)
                    continue
                }

                //Fetch the ad
                val instanceFetch = adNetwork.fetch(fetchOptions)

                //Report Fetch Attempt
                analyticsReporter.reportTpnFetchAttempt(mediationRequest, entry)

                // The attempt has already been reported above, so any fill or no-fill report from
                // onFetchResult comes after it. The callback runs on executorService, not on the
                // calling thread.
                instanceFetch.future.addListener({ fetchResult, e ->
                    onFetchResult(instanceFetch, entry, fetchResult, e)
                }, executorService)

                sendInstanceStatus(entry, WaterfallAuction.EntryState.REQUESTING)
                instanceFetches[entry] = instanceFetch
            } else {
                //The adapter is not started, fetch can't be called
                val instanceFetch = FetchHandle(clockHelper.getCurrentTimeMillis())
                // As with an unsupported type, the handle is completed at once with the
                // adapter-not-started result, and the start failure reason is sent to analytics.
                instanceFetch.future.set(fetchResultFactory.adapterNotStarted)
                instanceFetches[entry] = instanceFetch
                val error = adapterPool.getStartFailureReason(name)
                analyticsReporter.reportTpnAdapterNotStarted(mediationRequest, entry, error)
                sendInstanceStatus(entry, WaterfallAuction.EntryState.ADAPTER_ERROR)
                Logger.debug("NonTraditionalNetworksRequest - $name - Rejected, adapter failed to start")
                continue
            }
        }
    }

    /**
     * Track event flow when an instance fetches finishes
     */
    private fun onFetchResult(instanceFetch: FetchHandle, network: NetworkModel, result: FetchResult?, e: Throwable?) {
        if (stopped.get()) return

        val now = clockHelper.getCurrentTimeMillis()
        // Both durations use the same now. For example, startTime 1000, result.time 1400 and now
        // 1500 give a request duration of 500 and a push duration of 100.
        val requestDuration = now - instanceFetch.startTime

        if (result != null) {
            val auctionAgentStatPushDuration = now - result.time

            if (result.isSuccess) {
                analyticsReporter.reportTpnFetchFill(mediationRequest, network, requestDuration, instanceFetch.retried, auctionAgentStatPushDuration)
            } else if (result.fetchFailure != null && result.fetchFailure.errorType != RequestFailure.CANCELED) {
                if (result.fetchFailure.errorType == RequestFailure.ADAPTER_NOT_STARTED) {
                    val error = adapterPool.getStartFailureReason(network.name)
                    analyticsReporter.reportTpnAdapterNotStarted(mediationRequest, network, error)
                } else {
                    // Only NO_FILL failures pass their message. Every other failure type passes
                    // null.
                    val errorMessage = (if (result.fetchFailure.errorType == RequestFailure.NO_FILL) result.fetchFailure else null)?.message
                    analyticsReporter.reportTpnFetchNoFill(mediationRequest, network, requestDuration, instanceFetch.retried, auctionAgentStatPushDuration, errorMessage)
                }
            }

            //Send instance status
            val status = FetchStatusMapper.toEntryState(result)
            // The mapper can return null, and then no status is sent.
            if (status != null) {
                sendInstanceStatus(network, status)
            }
        }
    }

    /**
     * The payload of the event-bus message, holding the entry state, an optional value and the
     * instance's network name and id.
     */
    class StatusEvent(val fetchStatusDuringWaterfall: WaterfallAuction.EntryState, val value: Double?, val networkName: String, val networkInstanceId: String)

    companion object {
        /**
         * Send status through the event bus
         */
        fun sendInstanceStatus(model: NetworkModel, status: WaterfallAuction.EntryState, value: Double? = null) {
            // 36 is the event bus id of the non-traditional instance status
            if (EventBus.hasReceivers(36)) {
                // The event is built only when the bus has receivers. It is attached as the
                // message's obj and sent through the bus's main-thread instance.
                val statusEvent = StatusEvent(status, value, model.name, model.instanceId)
                val eventBusMainThread = EventBus.eventBusMainThread
                val msg = eventBusMainThread.obtainMessage(36)
                msg.obj = statusEvent
                eventBusMainThread.sendMessage(msg)
            }
        }
    }
}
