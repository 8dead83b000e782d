/*
 * Runs a waterfall auction over a placement's network models, trying their ad networks one at a
 * time in list order until one fills, the list runs out or an audit timer expires. Each model
 * becomes a WaterfallEntry with an adapter from the pool, and the onFetched hook assigned to each
 * entry sends its results into onEntryFetched. That method either stops everything on a fill or
 * moves the shared entryIterator to the next entry through checkEntry and fetchEntry. Adapter
 * futures report back through onFetchResult and onFetchError on the scheduler. The auditFinished
 * flag and the auctionResult future are shared by every path, and finishAudit completes the result
 * list once.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.ExecutorPool
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.Locale
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The constructor copies every AuctionParams value, so the params must be fully set up before
 * construction; an unset mediationRequest makes the constructor throw
 * UninitializedPropertyAccessException.
 */
class WaterfallAuction(params: AuctionParams) {
    companion object {
        // event bus id 16 carries waterfall entry state updates
        @JvmStatic
        fun reportEntryState(entry: WaterfallEntry, state: EntryState) {
            // The message is built and posted only when something listens, so with no receivers a
            // state change costs one check.
            if (EventBus.hasReceivers(16)) {
                val networkState = EntryStateEvent(state,
                        entry.networkModel.name,
                        entry.networkModel.instanceId)
                val eventBusMainThread = EventBus.eventBusMainThread
                val message = eventBusMainThread.obtainMessage(16).apply {
                    obj = networkState
                }
                eventBusMainThread.sendMessage(message)
            }
        }
    }

    /**
     * Per-entry states posted on bus id 16; fetch failures map SKIPPED and TIMEOUT to their own
     * state, and every other failure type maps to NO_FILL.
     */
    enum class EntryState {
        REQUESTING,
        FILL,
        NO_FILL,
        TIMEOUT,
        SKIPPED,
        CAPPED,
        ADAPTER_ERROR,
        UNSUPPORTED_AD_TYPE
    }

    /**
     * Placement-level result posted on bus id 17, with the placement id in arg1.
     */
    enum class AuctionOutcome {
        FILL,
        NO_FILL,
        TIMEOUT,
    }

    class EntryStateEvent(val state: EntryState, val networkName: String, val instanceId: String)

    /**
     * Holds the auction inputs; the var members below are read only once, when WaterfallAuction is
     * constructed, so changing them afterwards has no effect on an existing auction.
     */
    class AuctionParams (
        val placement: Placement,
        val adapterPool: AdapterPool,
        val tracker: FrequencyCapper,
        val fetchConfig: ScreenUtils,
        val networkModels: List<NetworkModel>,
        val eventReporter: AdEventReporter,
        val fetchResultFactory: FetchResult.Factory,
    ) {
        /**
         * Left at 0, scheduleAuditTimeout schedules the timeout task with no delay.
         */
        var auditTimeoutMs = 0
        val scheduler: ScheduledThreadPoolExecutor = ExecutorPool.getInstance()
        var clock: Utils.ClockHelper = Utils.ClockHelper()
        lateinit var mediationRequest: MediationRequest
    }

    val placement: Placement = params.placement
    /**
     * Waterfall cursor: each next() hands one entry to checkEntry, so entries are tried in
     * networkModels order and each is reached at most once through it.
     */
    lateinit var entryIterator: Iterator<WaterfallEntry>
    val networkModels: List<NetworkModel> = params.networkModels
    val adapterPool: AdapterPool = params.adapterPool
    val auditTimeoutMs: Int = params.auditTimeoutMs
    val scheduler: ScheduledThreadPoolExecutor = params.scheduler
    val mediationRequest: MediationRequest = params.mediationRequest
    val tracker: FrequencyCapper = params.tracker
    val clock: Utils.ClockHelper = params.clock
    val eventReporter: AdEventReporter = params.eventReporter
    val fetchResultFactory: FetchResult.Factory = params.fetchResultFactory
    val fetchConfig: ScreenUtils = params.fetchConfig

    /**
     * Completed once by finishAudit; the isDone checks there and in onAuditTimeout keep it from
     * being set twice.
     */
    val auctionResult: SettableFuture<List<NetworkResult>> = SettableFuture.create()
    /**
     * Turns true when a fill, the timeout or the end of the list stops the auction; after that
     * onEntryFetched ignores callbacks and onFetchResult drops results that were not forced.
     */
    val auditFinished: AtomicBoolean = AtomicBoolean(false)
    val entries = ArrayList<WaterfallEntry>()

    init {
        initEntries()
    }

    /**
     * Builds one entry per network model, in order, and makes the iterator; it runs from init, so
     * the entries exist before any other method is called.
     */
    fun initEntries() {
        // One failure instance serves as the starting result of every entry, so an untouched entry
        // reports NOT_YET_REQUESTED in finishAudit.
        val startingState: FetchResult = fetchResultFactory.createFailure(FetchFailure(
                RequestFailure.NOT_YET_REQUESTED,
                "Not yet requested"))

        for (model in networkModels) {
            // The adapter can be null; checkEntry then rejects the entry with ADAPTER_ERROR
            // instead of fetching.
            val adapter: NetworkAdapter? = synchronized(adapterPool) {
                adapterPool.getAdapter(model.name, true)
            }
            val entry = WaterfallEntry(adapter, model, startingState, fetchResultFactory)
            // The lambda captures this entry, so onEntryFetched always knows which entry produced
            // the previous and new results.
            entry.onFetched = { prev, result ->
                onEntryFetched(entry, prev, result)
            }
            entries.add(entry)
        }

        // The iterator is created after the list is filled; adding to entries later would make
        // this ArrayList iterator throw on its next use.
        entryIterator = entries.iterator()
    }

    fun scheduleAuditTimeout() {
        // Integer division, used only for the log line: 2500 ms gives 2 seconds.
        val auctionTimeoutSeconds = (auditTimeoutMs / 1000).toLong()
        Logger.debug("Waterfall - Setting audit timeout for $auditTimeoutMs ms")
        scheduler.schedule({
            onAuditTimeout(auctionTimeoutSeconds)
        }, auditTimeoutMs.toLong(), TimeUnit.MILLISECONDS)
    }

    /**
     * The compareAndSet below lets only one of the timeout and fill paths take over the auction,
     * even when both race.
     */
    private fun onAuditTimeout(auctionTimeoutSeconds: Long) {
        if (auctionResult.isDone) {
            // Auction result was already set, no need to do anything here
            return
        }
        if (!auditFinished.compareAndSet(false, true)) {
            // Audit already finished
            return
        }
        Logger.debug("Waterfall - Time to auction of $auctionTimeoutSeconds seconds has expired.")

        // If we could not go further in the waterfall, earlier than our audit timeout,
        // let's try to offer our current models
        // We will only take the first one, however.
        var alreadyRetriedFetch = false

        for (entry in entries) {
            // if we could not move further in here,
            // let's ask for the filled ones within the timeout
            if (!alreadyRetriedFetch) {
                val handle: FetchHandle? = entry.fetchHandle
                val adapter: NetworkAdapter? = entry.adapter
                val networkModel: NetworkModel = entry.networkModel
                // Elvis binds tighter than !=, so a missing handle or a startTime of 0 both count
                // as never requested.
                val wasRequestStarted = handle?.startTime ?: 0L != 0L

                // Only the first entry in list order that was never requested, has an adapter, is
                // not capped and whose adapter says it is ready gets a forced fetch; force lets
                // its result still be processed after auditFinished is set.
                if (!wasRequestStarted && adapter != null &&
                        !networkModel.isCapped(tracker) &&
                        adapter.isReady(networkModel.adType, networkModel.instanceId)) {
                    // let's hope the network ad is cached for us...
                    checkEntry(entry, true)
                    // so let's make sure we won't request this twice
                    alreadyRetriedFetch = true
                    // Skips the timeout marking below, so the forced entry is not cancelled.
                    continue
                }
            }

            // Every other entry, whether or not it was ever requested, is flagged as timed out and
            // cancelled.
            entry.timedOut = true
            entry.cancel("Timeout has been reached")
        }

        // Runs right after the forced checkEntry, so the result list reflects each entry's
        // fetchResult at this moment.
        finishAudit()
        // event bus id 17 carries the auction outcome of a placement
        if (EventBus.hasReceivers(17)) {
            val eventBusMainThread = EventBus.eventBusMainThread
            val message = eventBusMainThread.obtainMessage(17).apply {
                arg1 = placement.id
                obj = AuctionOutcome.TIMEOUT
            }
            eventBusMainThread.sendMessage(message)
        }
    }

    /**
     * The flag is set unconditionally, because the timeout path has already claimed it with
     * compareAndSet and other callers rely on this call to set it.
     */
    fun finishAudit() {
        auditFinished.set(true)

        if (!auctionResult.isDone) {
            // One NetworkResult per entry, in waterfall order, including entries that failed or
            // were never requested.
            val networkResults = ArrayList<NetworkResult>(entries.size)
            entries.forEach { entry ->
                val fetchResult = entry.fetchResult
                val model = entry.networkModel

                val networkResult = NetworkResult.Builder(fetchResult, model, entry.adapter, mediationRequest.requestId)
                    .setCpm(model.cpm)
                    .setPricingValue(model.pricingValue)
                    .apply {
                        entry.adapter?.let { setDemandSource(it.marketingName) }
                    }
                    .build()

                networkResults.add(networkResult)

                // For timed-out entries the duration is measured from the handle's start time;
                // starting at 1000 and ending at 4000 gives 3000 ms, while a missing handle
                // subtracts 0 and reports the raw clock value.
                if (fetchResult.fetchFailure?.errorType == RequestFailure.TIMEOUT) {
                    val networkHandle: FetchHandle? = entry.fetchHandle
                    val fetchTimeStamp = clock.currentTimeMillis()
                    val fetchDuration = fetchTimeStamp - (networkHandle?.startTime ?: 0L)
                    // The handle's retried flag is passed on as whether the adapter handles its
                    // own timeout.
                    val adapterHandlesTimeout = networkHandle?.retried ?: false
                    eventReporter.reportTpnFetchTimeout(
                        mediationRequest, entry.networkModel, fetchDuration, adapterHandlesTimeout
                    )
                }
            }

            auctionResult.set(networkResults)
        }
    }

    /**
     * Lists every entry's own text, each followed by a newline and a tab, or a None line when
     * there are no entries.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("\nWaterfall Mediation Networks:\n")
        if (entries.isEmpty()) {
            sb.append("\t+-- None")
        } else {
            for (entry in entries) {
                sb.append(entry)
                sb.append("\n\t")
            }
        }

        return sb.toString()
    }

    /**
     * Decides the waterfall's next step from an entry's result change; prev is the entry's result
     * before this update.
     */
    private fun onEntryFetched(entry: WaterfallEntry, prev: FetchResult, result: FetchResult) {
        if (auditFinished.get()) {
            // potentially a late callback, we don't need to care about it anymore.
            return
        }

        if (result.isSuccess) {
            Logger.debug("Waterfall - Got a fill from ${entry.networkModel.name}")
            reportEntryState(entry, EntryState.FILL)

            // Only the first fill to win the flag cancels the rest; a fill that loses the race to
            // the timeout still reaches finishAudit below.
            if (auditFinished.compareAndSet(false, true)) {
                // Cancelling all entries that didn't make it yet
                for (otherEntry in entries) {
                    val previousResult = otherEntry.fetchResult
                    otherEntry.cancel("Waterfall audit stopped")
                    // Compares the result before and after cancel, so a state is reported only for
                    // entries that the cancel actually changed; entries that were already finished
                    // stay silent.
                    if (previousResult != otherEntry.fetchResult) {
                        val entryState = when (otherEntry.fetchResult.fetchFailure?.errorType) {
                            RequestFailure.SKIPPED -> EntryState.SKIPPED
                            RequestFailure.TIMEOUT -> EntryState.TIMEOUT
                            else -> EntryState.NO_FILL
                        }
                        reportEntryState(otherEntry, entryState)
                    }
                }
            }

            finishAudit()
            if (EventBus.hasReceivers(17)) {
                val eventBusMainThread = EventBus.eventBusMainThread
                val message = eventBusMainThread.obtainMessage(17).apply {
                    arg1 = placement.id
                    obj = AuctionOutcome.FILL
                }
                eventBusMainThread.sendMessage(message)
            }
        } else {
            // The failure is read from the entry's current result rather than from the result
            // argument.
            val entryFailure = entry.fetchResult.fetchFailure
            Logger.debug(
                    "Waterfall - Fetch was not successful for ${entry.networkModel.name}" +
                            " - Reason: $entryFailure")

            val previousFailure = prev.fetchFailure
            // A previous result with no failure stops here, without a state report or any move
            // along the waterfall.
            if (previousFailure == null) {
                // Still working...
                return
            }

            if (entryFailure != null) {
                reportEntryState(entry, when(entryFailure.errorType) {
                    RequestFailure.SKIPPED -> EntryState.SKIPPED
                    RequestFailure.TIMEOUT -> EntryState.TIMEOUT
                    else -> EntryState.NO_FILL
                })
            }

            // A result that arrives after a TIMEOUT is reported above but does not move the
            // cursor, so one entry cannot trigger two next() calls.
            if (previousFailure.errorType == RequestFailure.TIMEOUT) {
                // we won't move this entry further
                // it will be ignored at this point.
                return
            }

            // Example with three entries: the second fails with NO_FILL, the iterator still holds
            // the third and nothing has filled, so the third is checked; when the third fails too,
            // hasNext is false and the auction ends as NO_FILL.
            val canContinueFetch = entryIterator.hasNext() && !auditFinished.get()
            // This catches a success already recorded on another entry, such as one from a forced
            // fetch, which must not be followed by more requests.
            val hasNoSuccessfulResult =
                    entries.none { it.fetchResult.isSuccess }

            if (canContinueFetch && hasNoSuccessfulResult) {
                checkEntry(entryIterator.next(), false)
            } else {
                Logger.debug("Waterfall - No more networks to fetch in the waterfall")
                finishAudit()
                if (EventBus.hasReceivers(17)) {
                    val eventBusMainThread = EventBus.eventBusMainThread
                    val message = eventBusMainThread.obtainMessage(17).apply {
                        arg1 = placement.id
                        obj = AuctionOutcome.NO_FILL
                    }
                    eventBusMainThread.sendMessage(message)
                }
            }
        }
    }

    /**
     * Three gates, checked in order, can reject an entry: a missing adapter or one that finished
     * starting and failed, a frequency cap, and an unsupported fetch. Each rejection records a
     * failure result and a state, and returns without a network request.
     */
    fun checkEntry(entry: WaterfallEntry, force: Boolean) {
        val model = entry.networkModel
        reportEntryState(entry, EntryState.REQUESTING)
        val networkName = model.name
        Logger.debug("Waterfall - checking entry: $networkName")

        val adapter = entry.adapter
        // && binds tighter than ||; an adapter whose start is still pending passes this gate, and
        // a failed start future counts as not started through the false default.
        if (adapter == null ||
                adapter.adapterStarted.isDone &&
                !FutureUtils.getOrDefault(adapter.adapterStarted, false)) {
            Logger.debug("Waterfall - $networkName - Rejected, adapter failed to start")
            entry.update(
                    FetchResult(System.currentTimeMillis(), FetchFailure.ADAPTER_NOT_STARTED))
            eventReporter.reportTpnAdapterNotStarted(
                mediationRequest,
                model,
                adapterPool.getStartFailureReason(networkName)
            )

            reportEntryState(entry, EntryState.ADAPTER_ERROR)
            return
        }

        val tracked = model.isCapped(tracker)
        if (tracked) {
            Logger.debug("Waterfall - $networkName - Ad fetch not allowed for network: \"" + networkName + "\"")
            entry.update(
                    FetchResult(System.currentTimeMillis(), FetchFailure.CAPPED))

            // Unlike the fetch attempt event, the capped event goes through AdRequestDispatcher
            // instead of being dispatched directly on the event sender.
            val cappedEvent: AnalyticsEvent =
                    eventReporter.eventFactory.create(EventType.TPN_FETCH_CAPPED)
            val adType = mediationRequest.adType
            val event = AnalyticsEventTagger.applyAutoRequestFlag(
                    adType,
                    "mediationRequest.adType",
                    mediationRequest,
                    eventReporter,
                    cappedEvent,
                    adType)
            event.instanceParams = eventReporter.buildNetworkInfo(model)
            event.requestData = eventReporter.buildRequestInfo(mediationRequest)
            event.privacyParams = eventReporter.privacyParamsFactory.create()
            AdRequestDispatcher.dispatchRequest(eventReporter.blockingEventSender, event, "event", event, false)
            reportEntryState(entry, EntryState.CAPPED)
            return
        }

        // The model's is_hybrid_setup setting defaults to false when absent.
        val fetchOptions = FetchOptions.builder(
                networkName,
                placement.adType,
                fetchConfig)
            .setAdInstanceId(model.instanceId)
            .setPlacement(placement)
            .setRequestId(mediationRequest.requestId)
            .setHybridSetup(model.settings.get("is_hybrid_setup", false))

        // Banner options are attached only for banner placements.
        if (placement.adType == Constants.AdType.BANNER) {
            fetchOptions.setBannerOptions(mediationRequest.internalBannerOptions)
        }

        val options: FetchOptions = fetchOptions.build()

        if (!adapter.isFetchSupported(options)) {
            val adType = options.adTypeName()

            val message = String.format(
                Locale.ENGLISH,
                "The %s adapter does not support %s yet.",
                adapter.marketingName,
                adType)
            Logger.debug("Waterfall - $networkName does not support $adType yet.")
            entry.update(
                    fetchResultFactory.createFailure(FetchFailure(
                            RequestFailure.UNSUPPORTED_AD_TYPE,
                            message)))
            // When the adapter lists the ad type among its capabilities, the rejection must come
            // from the requested banner size, so that reason is reported instead.
            eventReporter.reportTpnUnsupportedAdType(
                mediationRequest,
                model,
                if (adapter.allAdTypeCapabilities.contains(options.adType))
                    "Unsupported banner size"
                else
                    "Unsupported ad type"
            )
            reportEntryState(entry, EntryState.UNSUPPORTED_AD_TYPE)
        } else {
            fetchEntry(entry, adapter, options, force)
        }
    }

    /**
     * Reports the attempt, starts the network fetch and wires both its result and a timeout
     * watchdog back to this auction.
     */
    fun fetchEntry(
        entry: WaterfallEntry,
        adapter: NetworkAdapter,
        options: FetchOptions,
        forceFetch: Boolean
    ) {
        val model: NetworkModel = entry.networkModel

        val attemptEvent: AnalyticsEvent = eventReporter.eventFactory.create(EventType.TPN_FETCH_ATTEMPT)
        val adType = mediationRequest.adType
        val event = AnalyticsEventTagger.applyAutoRequestFlag(
                adType,
                "mediationRequest.adType",
                mediationRequest,
                eventReporter,
                attemptEvent,
                adType)
        event.instanceParams = eventReporter.buildNetworkInfo(model)
        event.requestData = eventReporter.buildRequestInfo(mediationRequest)
        event.privacyParams = eventReporter.privacyParamsFactory.create()

        // The attempt event is sent before adapter.fetch, so it is recorded even when the fetch
        // completes at once.
        eventReporter.blockingEventSender.dispatch(event, false)
        val fetchHandle = adapter.fetch(options)
        // Stored on the entry so that onAuditTimeout, onFetchResult and finishAudit can read its
        // startTime and retried flag.
        entry.fetchHandle = fetchHandle
        val future: SettableFuture<FetchResult> = fetchHandle.future

        // Listeners run on the shared scheduler, not on the adapter's thread.
        future.addListener(
            { fetchResult, throwable ->
                onFetchResult(forceFetch, entry, fetchHandle, fetchResult, throwable)
            },
            scheduler
        )

        if (!fetchHandle.retried) {
            // not all the adapters handle their timeout, let's make sure
            // we have a lower bound to the fetch operation.
            FutureUtils.withTimeout(
                future, scheduler, entry.networkModel.fetchTimeoutSeconds().toLong(), TimeUnit.SECONDS
            ).addListener(
                { fetchResult, throwable ->
                    onFetchError(entry, fetchResult, throwable)
                },
                scheduler
            )
        } else if (!future.isDone) {
            // if adapter handles its own timeout, let's immediately finish
            // the waiting.
            entry.update(
                FetchResult(System.currentTimeMillis(), FetchFailure.TIMEOUT)
            )
        }
    }

    /**
     * Turns a completed fetch future into the entry's result and reports fill or no-fill metrics;
     * forced fetches from the timeout path are still handled after the audit ends.
     */
    private fun onFetchResult(
        forceFetch: Boolean,
        entry: WaterfallEntry,
        fetchHandle: FetchHandle,
        result: FetchResult?,
        ex: Throwable?
    ) {
        if (auditFinished.get() && !forceFetch) {
            Logger.debug("Waterfall - we received a result after the audit has been " +
                    "finished, we're not gonna process it...")
            return
        }

        lateinit var entryResult: FetchResult

        // A null result means the future failed; the cause's message is preferred over the
        // wrapper's, and the failure is recorded as UNKNOWN.
        if (result == null) {
            val message: String? = if (ex != null) {
                val cause = ex.cause
                if (cause != null) cause.localizedMessage else ex.localizedMessage
            } else {
                "Unknown issue happened"
            }

            entryResult = fetchResultFactory.createFailure(
                FetchFailure(
                    RequestFailure.UNKNOWN,
                    message
                )
            )
        } else {
            entryResult = result
        }

        val fetched: Long = clock.currentTimeMillis()
        val networkHandle: FetchHandle? = entry.fetchHandle
        // fetchDuration counts from the request start and resultDuration from when the result was
        // created; start 1000, result time 1800 and now 2000 give 1000 and 200.
        val fetchDuration = fetched - (networkHandle?.startTime ?: 0L)
        val resultDuration = fetched - (entryResult.time)

        // Metrics are reported only when update returns true, so a result rejected by the entry,
        // for example after a timeout already replaced it, sends no event.
        if (entry.update(entryResult)) {
            val model: NetworkModel = entry.networkModel

            if (entryResult.fetchFailure == null) {
                eventReporter.reportTpnFetchFill(
                    mediationRequest, model, fetchDuration, fetchHandle.retried, resultDuration
                )
            } else {
                val failure = entryResult.fetchFailure
                // The message is passed on for every failure type except NO_FILL, which is
                // reported with null.
                val error = if (failure.errorType == RequestFailure.NO_FILL) {
                    // the message is not reported for a NO_FILL
                    null
                } else {
                    failure.message
                }
                if (failure.errorType == RequestFailure.CANCELED) {
                    // canceled fetches are not reported
                    return
                }

                if (failure.errorType == RequestFailure.ADAPTER_NOT_STARTED) {
                    eventReporter.reportTpnAdapterNotStarted(
                        mediationRequest,
                        model,
                        adapterPool.getStartFailureReason(model.name)
                    )
                    return
                }

                eventReporter.reportTpnFetchNoFill(
                    mediationRequest, model, fetchDuration, fetchHandle.retried, resultDuration, error
                )
            }
        }
    }

    /**
     * Receives the outcome of the timeout-wrapped future, which completes both on a real result
     * and on expiry.
     */
    private fun onFetchError(entry: WaterfallEntry, fetchResult: FetchResult?, throwable: Throwable?) {
        // Only a timeout marks the entry here. Other errors reach the entry through
        // onFetchResult.
        if (FutureUtils.isTimeoutException(throwable)) {
            entry.update(
                FetchResult(System.currentTimeMillis(), FetchFailure.TIMEOUT)
            )
        }
    }
}
