/*
 * Runs one ad request for a placement and resolves it into a single AdResponse future. The request
 * first checks whether the placement and ad unit may be requested at all, then reuses a recent
 * filled response while its cooldown lasts. Otherwise it sorts the ad unit's networks into
 * buckets, starts the non-traditional fetches and the traditional waterfall, then runs an auction
 * against the waterfall's best result. Each stage hands off to the next through listeners on the
 * executor: auditWaterfall merges the waterfall results, onWaterfallAuditDone starts the auction,
 * onAuctionDone turns its outcome into a network result, and onFillResolved builds the response or
 * applies the fallback modes. The same clientFuture created in request is completed at the end of
 * that chain.
 */
package com.fyber.offerwall

import android.os.Handler
import android.os.Message
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import com.fyber.fairbid.sdk.session.UserSessionTracker
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.Locale
import java.util.concurrent.ScheduledExecutorService

/**
 * Each instance serves one placement and ad unit pair under one MediationRequest, and its
 * collaborators are shared by every stage of the request chain. request builds new
 * WaterfallAuction and NonTraditionalNetworksRequest objects on each call, so a call keeps no
 * request state on this instance.
 */
internal class PlacementRequest(
    val placement: Placement,
    val adUnit: AdUnit,
    val mediationConfig: MediationConfig,
    val mediationRequest: MediationRequest,
    val clockHelper: Utils.ClockHelper,
    val analyticsReporter: AdEventReporter,
    val adapterPool: AdapterPool,
    val impressionsStore: FrequencyCapper,
    val executorService: ScheduledExecutorService,
    val fullscreenAdCloseTimestampTracker: FullscreenCloseTracker,
    val idUtils: AdRequestContext,
    val trackingIDsUtils: TrackingIdsUtils,
    val privacyStore: PrivacyStore,
    val screenUtils: ScreenUtils,
    val userSessionTracker: UserSessionTracker,
    val fetchResultFactory: FetchResult.Factory,
    val exchangeFallback: ExchangeFallback
) {

    /**
     * The request itself
     */

    fun request(
        onRequestStarted: Callback<Int, Void>,
        requestedAdType: Constants.AdType,
        placementsHandler: PlacementsHandler
    ): SettableFuture<AdResponse> {
        /**
         * this future is returned at the end of the method
         */
        val clientFuture = SettableFuture.create<AdResponse>()

        // Captured before validation so that every AdResponse made from this call, filled or not,
        // measures its duration from the same start time.
        val timeStamp = clockHelper.getCurrentTimeMillis()

        // The listener is registered before any path can complete the future, so the fill or
        // no-fill analytics run for every outcome: rejection, reuse of a live response, or the
        // full auction chain.
        clientFuture.addListener({ adResponse, _ ->
            reportRequestResult(adResponse)
        }, executorService)

        //VALIDATE

        val canRequestAd = when {
            // The checks run in order and the first match rejects the request. A missing placement
            // is checked before the cap, the type match and the ad unit checks, so those never run
            // against the dummy placement.
            placement == Placement.DUMMY_PLACEMENT -> {
                Logger.debug("PlacementRequest - The requested placement does not exist")
                false
            }

            // Placement-level frequency capping is checked against the impressions store before
            // any ad unit checks.
            placement.isCapped(impressionsStore) -> {
                Logger.debug("PlacementRequest - Ad fetch not allowed for placement: \"${placement.name}\" - id: \"${placement.id}\"")
                false
            }

            // Rejects a call made through the wrong ad type. For example, asking for a rewarded ad
            // on a placement configured as a banner fails here.
            requestedAdType != placement.adType -> {
                Logger.debug("PlacementRequest - The placement type \"${placement.adType}\" does not match the requested ad type \"$requestedAdType\"")
                false
            }

            // Reached only when the placement exists, is not capped and has the right type. This
            // branch catches a placement with no usable ad unit.
            adUnit == AdUnit.DUMMY_AD_UNIT -> {
                Logger.debug("PlacementRequest - There are no ad units configured within the requested placement")
                false
            }

            // A single capped frequency cap on the ad unit is enough to block the request, because
            // any stops at the first one that reports capped.
            adUnit.frequencyCaps.any { it.isCapped(adUnit.id, impressionsStore) } -> {
                Logger.debug("PlacementRequest - Ad fetch not allowed for ad unit: \"${adUnit.name}\"")
                false
            }

            else -> true
        }

        //REQUEST
        if (canRequestAd) {
            // These are read from the placement and not from the requested type. After validation
            // the two are equal.
            val adType = placement.adType
            val placementId = placement.id

            //check if we already have a live response
            if (
                adType != Constants.AdType.BANNER &&
                !mediationRequest.isTestSuiteRequest
            ) {
                // Reuse happens only when a previous future for this placement and type exists,
                // has already completed, completed without throwing, and holds a successful
                // network result. A future that is still pending gives null here, so a new request
                // starts next to it.
                val liveFuture = placementsHandler.getRequestFuture(placementId, adType)?.let { currentFuture ->
                    val currentResponse = if (currentFuture.isDone) {
                        try {
                            // The future is already done, so get does not block here. A failure
                            // stored in the future is logged and treated as having no response.
                            currentFuture.get()
                        } catch (e: Exception) {
                            Logger.debug("Error getting the result - $e")
                            null
                        }
                    } else {
                        null
                    }

                    // A completed response without a fill is never reused. In that case control
                    // falls through to a fresh request.
                    val adResponse = currentResponse?.takeIf { it.hasSuccessfulNetworkResult() }

                    if (adResponse != null) {
                        Logger.debug(
                            String.format(
                                Locale.ENGLISH,
                                "Placement %d for ad type %s has been requested before and has a fill.\n" +
                                    "|Checking for cooldown period...",
                                placementId,
                                adType
                            )
                        )

                        val now = clockHelper.getCurrentTimeMillis()

                        // The configured fill_cooldown_time falls back to 120 when absent or null
                        // and is only logged. The reuse decision below uses the end time stored on
                        // the response itself.
                        val cooldownTime = (adResponse.adUnit.configuration.get("fill_cooldown_time", 120) ?: 120).toLong()

                        Logger.debug(
                            "Cooldown time = $cooldownTime s",
                            cooldownTime
                        )

                        // fillCooldownTime is compared with the current clock as an absolute end
                        // time in milliseconds.
                        val cooldownEndTime = adResponse.fillCooldownTime

                        // Inclusive comparison. With fillCooldownTime 10000, a call at now 9000 or
                        // exactly 10000 returns the old future, while a call at 10001 makes a new
                        // request.
                        if (now <= cooldownEndTime) {
                            Logger.debug("Cooldown period is still valid - returning existing fill.")
                            analyticsReporter.reportFillCooldown(adResponse)
                            currentFuture
                        } else {
                            Logger.debug("Cooldown period has expired - proceeding with the request.")
                            // When the cooldown has expired, the stored close timestamp for this
                            // placement is dropped before the new request proceeds.
                            fullscreenAdCloseTimestampTracker.closeTimestamps.remove(placementId)
                            null
                        }
                    } else {
                        null
                    }
                }

                // Returning here skips exchangeFallback.start and onRequestStarted. The caller
                // gets the earlier future, and the clientFuture made above is never completed.
                if (liveFuture != null) {
                    return liveFuture
                }
            }

            /**
             * signal external listeners about request start
             */
            exchangeFallback.start()

            // Callers are told the placement id only once a real request is certain, after the
            // reuse check has passed.
            onRequestStarted.apply(placementId)

            // Every network falls into exactly one bucket. Programmatic networks whose adapter is
            // a ProgrammaticNetworkAdapter go to PROGRAMMATIC, and the other programmatic networks
            // go to UNSUPPORTED_PROGRAMMATIC. Networks with networkType 4 go to NON_TRADITIONAL,
            // and all remaining networks go to TRADITIONAL.
            val networksByType = adUnit.networks.groupBy {
                when {
                    it.isProgrammatic() -> {
                        // getAdapter is called with false here. In auditWaterfall it is called
                        // with true.
                        if (adapterPool.getAdapter(it.name, false) is ProgrammaticNetworkAdapter) {
                            NetworkCategory.PROGRAMMATIC
                        } else {
                            Logger.debug("Programmatic implementation for \"${it.name}\" missing - filtering it from the programmatic bucket...")
                            // Networks in this bucket are not passed to the waterfall, the
                            // non-traditional request or the auction below.
                            NetworkCategory.UNSUPPORTED_PROGRAMMATIC
                        }
                    }

                    // The programmatic check comes first, so a programmatic network with
                    // networkType 4 is still placed by its adapter and not in this bucket.
                    it.networkType == 4 -> NetworkCategory.NON_TRADITIONAL
                    else -> NetworkCategory.TRADITIONAL
                }
            }

            /**
             * Runs the traditional mediation networks of the waterfall, accepting results
             * for up to the ad unit's tta.
             */
            val traditionalNetworkRequest = WaterfallAuction(WaterfallAuction
                .AuctionParams(
                    placement,
                    adapterPool,
                    impressionsStore,
                    screenUtils,
                    networksByType[NetworkCategory.TRADITIONAL].orEmpty(),
                    analyticsReporter,
                    fetchResultFactory
                )
                .apply {
                    // tta is in seconds and is converted to milliseconds, with 60 used when
                    // missing. For example, tta 3 gives an audit timeout of 3000 ms.
                    auditTimeoutMs = (this@PlacementRequest.adUnit.configuration.get("tta", 60) ?: 60) * 1000
                    this.mediationRequest = this@PlacementRequest.mediationRequest
                    this.clock = this@PlacementRequest.clockHelper
                })

            /**
             * Non-traditional networks are requested separately; their results are merged into the waterfall audit.
             */
            val nonTraditionalRequest = NonTraditionalNetworksRequest(
                mediationRequest,
                placement,
                networksByType[NetworkCategory.NON_TRADITIONAL].orEmpty(),
                adapterPool,
                impressionsStore,
                screenUtils,
                fetchResultFactory,
                analyticsReporter,
                clockHelper,
                executorService
            )

            // The lambda form passes the formatting code to the logger, so the debug tree is built
            // through the logger call and not on this line.
            Logger.debug { formatWaterfall(traditionalNetworkRequest, networksByType) }

            // Non-traditional fetches start before the traditional waterfall. auditWaterfall later
            // collects whatever state they are in when the waterfall finishes.
            nonTraditionalRequest.fetchNonTraditionalNetworks()

            // On a fast first request the waterfall is reported as skipped and its result is set
            // at once to an empty list. The auction then runs against only the non-traditional
            // results.
            if (traditionalNetworkRequest.mediationRequest.isFastFirstRequest) {
                traditionalNetworkRequest.run {
                    analyticsReporter.reportWaterfallAuditSkipped(
                        mediationRequest,
                        placement.defaultAdUnit.id
                    )
                    // we don't actually run the waterfall here and just tell it that the current fetch list is completed
                    auctionResult.set(ArrayList(0))
                }
            } else {
                /**
                 * Start the process - first start with the first of the traditional networks
                 */
                traditionalNetworkRequest.run {
                    analyticsReporter.reportWaterfallAuditStarted(
                        mediationRequest,
                        placement.defaultAdUnit.id
                    )

                    // The message carries the placement id, and it is sent only when a receiver
                    // for id 20 is registered.
                    if (EventBus.hasReceivers(20)) {
                        val eventBusMainThread: Handler = EventBus.eventBusMainThread
                        val message: Message = eventBusMainThread.obtainMessage(20)
                        message.obj = placement.id
                        eventBusMainThread.sendMessage(message)
                    }

                    // Entries are checked one at a time starting with the first. The audit timeout
                    // is scheduled first, so it covers the whole walk through the waterfall.
                    if (entryIterator.hasNext()) {
                        scheduleAuditTimeout()
                        checkEntry(entryIterator.next(), false)
                    } else {
                        // With no traditional entries the audit finishes at once, and any receiver
                        // of message 17 is told the outcome is NO_FILL.
                        finishAudit()
                        val outcome = WaterfallAuction.AuctionOutcome.NO_FILL
                        if (EventBus.hasReceivers(17)) {
                            val eventBusMainThread: Handler = EventBus.eventBusMainThread
                            val message: Message = eventBusMainThread.obtainMessage(17)
                            message.arg1 = placement.id
                            message.obj = outcome
                            eventBusMainThread.sendMessage(message)
                        }
                    }
                }
            }

            /**
             * once the traditional waterfall completes, run the auction and
             * resolve the fill into clientFuture
             */
            traditionalNetworkRequest.auctionResult.addListener({ traditionalFetchResults, e ->
                onWaterfallAuditDone(
                    nonTraditionalRequest,
                    timeStamp,
                    networksByType,
                    clientFuture,
                    traditionalFetchResults,
                    e
                )
            }, executorService)

        } else { //we have nothing to request

            // A rejected request still completes clientFuture with an AdResponse. This response
            // has no network result and has start and end timestamps, so the listener above
            // reports it as a no-fill.
            clientFuture.set(
                AdResponse(
                    placement,
                    adUnit,
                    mediationRequest,
                    timeStamp,
                    clockHelper.getCurrentTimeMillis()
                )
            )
        }

        // On the request path the future is still pending here. It is completed later on the
        // executor by the listener chain that ends in onFillResolved.
        return clientFuture
    }

    /**
     * A null response, such as one from a future completed with an exception, is not reported.
     */
    private fun reportRequestResult(adResponse: AdResponse?) {
        adResponse?.also {
            // The split between fill and no-fill reporting depends only on whether the response
            // holds a successful network result.
            if (it.hasSuccessfulNetworkResult()) {
                analyticsReporter.reportAdRequestFill(it)
            } else {
                analyticsReporter.reportAdRequestNoFill(it)
            }
            Logger.debug { formatPlacementRequestResult(it) }
        }
    }

    /**
     * Second stage of the chain, run on the executor once the traditional waterfall result is set.
     * It audits the waterfall and then either runs the auction or skips it, always ending in
     * onAuctionDone.
     */
    private fun onWaterfallAuditDone(
        nonTraditionalRequest: NonTraditionalNetworksRequest,
        clockStartedAt: Long,
        networksByType: Map<NetworkCategory, List<NetworkModel>>,
        clientFuture: SettableFuture<AdResponse>,
        traditionalFetchResults: List<NetworkResult>?,
        e: Throwable?
    ) {
        // The winner found here is used both as the value the auction has to beat and as the
        // fallback fill later.
        val currentWinner: WaterfallAuditResult = auditWaterfall(
            nonTraditionalRequest,
            traditionalFetchResults,
            clockStartedAt,
            e
        )

        // Only networks in the PROGRAMMATIC bucket take part in the auction. A null bucket becomes
        // an empty list.
        val programmaticNetworks = networksByType[NetworkCategory.PROGRAMMATIC]

        // An ad unit with an empty url skips the auction. A future already set with
        // NoUrlAuctionResult keeps the chain going the same way as when an auction runs.
        val auctionFuture: SettableFuture<BaseTimedResult> = if (adUnit.url.isEmpty()) {
            Logger.debug("PlacementRequest - Cannot run auction - returning mediation result right away")
            val timestamp = clockHelper.getCurrentTimeMillis()
            SettableFuture.create<BaseTimedResult>()
                .apply {
                    set(NoUrlAuctionResult(timestamp, timestamp))
                }
        } else {
            // A new auction agent is made for each audit. It gets the exchange data from the
            // mediation config and the programmatic networks bucketed in request.
            val auctionAgent = AuctionRequest(
                mediationRequest,
                programmaticNetworks.orEmpty(),
                placement,
                adUnit,
                mediationConfig.exchangeData,
                adapterPool,
                executorService,
                clockHelper,
                idUtils,
                analyticsReporter,
                false,
                false,
                null,
                SettableFuture.create()
            )

            Logger.debug("PlacementRequest - AuctionAgent ($auctionAgent)  created for placement - ${placement.name}(id: ${placement.id})")

            val adapterStatuses =
                mediationConfig.sdkConfiguration.let {
                    it.configurationFor(placement.adType)
                }

            // The future returned by start becomes auctionFuture. The timeout falls back to 5 when
            // the ad unit does not set auction_request_timeout, and the disable_marketplace flag
            // for the placement's ad type is passed along.
            auctionAgent.start(
                adUnit.url,
                adUnit.configuration.get("auction_request_timeout", 5) ?: 5,
                currentWinner,
                adapterStatuses.get("disable_marketplace", false) ?: false,
                userSessionTracker,
                trackingIDsUtils,
                privacyStore
            )
        }

        // The listener passes both the result and any error, so an auction that fails still
        // reaches onAuctionDone, where the else branch handles it.
        auctionFuture.addListener({ auctionResult, error ->
            onAuctionDone(
                currentWinner,
                clockStartedAt,
                clientFuture,
                auctionResult,
                error
            )
        }, executorService)
    }

    /**
     * Turns each kind of auction outcome into a NetworkResult future. A fill is a set future, and
     * a non-fill is a future failed with an AuctionException whose type records why.
     * onFillResolved reads that exception later.
     */
    private fun onAuctionDone(
        waterfallAuditResult: WaterfallAuditResult,
        clockStartedAt: Long,
        clientFuture: SettableFuture<AdResponse>,
        baseAuctionResult: BaseTimedResult?,
        error: Throwable?
    ) {
        // Cases are matched by the runtime type of the auction result. A null result, from a
        // failed auction future, falls through to the else branch.
        val mediationFuture: SettableFuture<NetworkResult> = when (baseAuctionResult) {
            is AuctionResult -> {
                SettableFuture.create<NetworkResult>()
                    .also { future ->
                        waterfallAuditResult.winner?.also { future.set(it) }
                            ?: future.setException(AuctionException.NoTmnFill())
                    }
            }

            is AuctionSuccess -> {
                // A programmatic auction win is loaded through a new PlacementAdLoader. Its future
                // settles when that load finishes.
                PlacementAdLoader(
                    placement,
                    adUnit,
                    mediationRequest,
                    adapterPool,
                    screenUtils,
                    fetchResultFactory,
                    analyticsReporter,
                    clockHelper,
                    executorService,
                    false,
                    ObjectTaggedLogger("AuctionAgent", this, PlacementRequestLogFormatter(this))
                ).processExchangeAdResponseProgrammatic(baseAuctionResult)
            }

            is MarketplaceAuctionData -> {
                // The disable_marketplace flag is read again at this point, so marketplace data is
                // refused whenever the flag is set, even though the auction has already returned
                // it.
                val adapterStatuses =
                    mediationConfig.sdkConfiguration.let {
                        it.configurationFor(placement.adType)
                    }

                // The comparison with true treats a missing or null flag as enabled.
                if (adapterStatuses.get("disable_marketplace", false) == true) {
                    analyticsReporter.reportMarketplaceDisabled(placement, adUnit, mediationRequest)

                    SettableFuture.create<NetworkResult>()
                        .also {
                            val exception = AuctionException.MarketplaceDisabled()
                            it.setException(exception)
                        }
                } else {
                    PlacementAdLoader(
                        placement,
                        adUnit,
                        mediationRequest,
                        adapterPool,
                        screenUtils,
                        fetchResultFactory,
                        analyticsReporter,
                        clockHelper,
                        executorService,
                        false,
                        ObjectTaggedLogger("AuctionAgent", this, PlacementRequestLogFormatter(this))
                    ).processExchangeResponse(baseAuctionResult)
                }
            }

            is NoFillAuctionResult -> SettableFuture.create<NetworkResult>()
                .also {
                    // NoFill is kept separate from the unknown and network failure types so that
                    // AuctionException.from can report the matching reason.
                    val exception = AuctionException.NoFill()
                    it.setException(exception)
                }

            is NoUrlAuctionResult -> SettableFuture.create<NetworkResult>()
                .also {
                    // This is the result produced by the empty-url branch in onWaterfallAuditDone.
                    val exception = AuctionException.Unknown(
                        Exception("No auction run - there was no url")
                    )
                    it.setException(exception)
                }

            else -> SettableFuture.create<NetworkResult>()
                .also {
                    // An actual auction error is passed on unchanged. Unknown is used only when no
                    // error and no recognised result are present.
                    val exception = if (error != null) {
                        val message = error.localizedMessage ?: "Unknown error"
                        Logger.debug("PlacementRequest - Auction failed - $message")
                        error
                    } else {
                        AuctionException.Unknown(
                            Exception("Unknown error")
                        )
                    }
                    it.setException(exception)
                }
        }

        // The final listener passes the original auction result along, so onFillResolved can tell
        // a waterfall win from an auction win.
        mediationFuture.addListener({ mediationResult, e ->
            onFillResolved(
                clockStartedAt,
                waterfallAuditResult,
                baseAuctionResult,
                clientFuture,
                mediationResult,
                e
            )
        }, executorService)
    }

    /**
     * Last stage of the chain. It builds the AdResponse from a successful fill, from the waterfall
     * winner, or from the fallback modes, and forwards it into clientFuture.
     */
    private fun onFillResolved(
        clockStartedAt: Long,
        waterfallAuditResult: WaterfallAuditResult,
        baseAuctionResult: BaseTimedResult?,
        clientFuture: SettableFuture<AdResponse>,
        mediationResult: NetworkResult?,
        e: Throwable?
    ) {
        val now = clockHelper.getCurrentTimeMillis()

        // A successful network result always wins. Otherwise a waterfall-type auction result falls
        // back to the audit winner, and every other case leaves result null for the fallback logic
        // below.
        val result: AdResponse? = when {
            mediationResult != null && mediationResult.fetchResult.isSuccess -> {
                // The fill strategy records where the fill came from. An AuctionResult means the
                // waterfall won, and any other result means the auction itself supplied the fill.
                val source = if (baseAuctionResult is AuctionResult) {
                    AdResponse.FillStrategy.WATERFALL
                } else {
                    AdResponse.FillStrategy.AUCTION
                }

                AdResponse(
                    placement,
                    adUnit,
                    mediationRequest,
                    clockStartedAt,
                    now,
                    waterfallAuditResult,
                    baseAuctionResult,
                    exchangeFallback,
                    mediationResult,
                    source
                )
            }

            // Without a waterfall winner, this branch logs and returns null, and the response is
            // then built by the fallback logic.
            baseAuctionResult is AuctionResult -> {
                val waterfallWinner = waterfallAuditResult.winner
                if (waterfallWinner != null) {
                    AdResponse(
                        placement,
                        adUnit,
                        mediationRequest,
                        clockStartedAt,
                        now,
                        waterfallAuditResult,
                        baseAuctionResult,
                        exchangeFallback,
                        waterfallWinner,
                        AdResponse.FillStrategy.WATERFALL
                    )
                } else {
                    Logger.debug("PlacementRequest - The auction returned a TMN fill but there's none available")
                    null
                }
            }

            else -> null
        }

        val resultFuture: SettableFuture<AdResponse> = if (result != null) {
            SettableFuture.create<AdResponse>().apply { set(result) }
        } else if (mediationRequest.isTestSuiteRequest) {
            // Test suite requests never use fallbacks. They get a response with the audit and
            // auction results but no winning network.
            SettableFuture.create<AdResponse>().apply {
                set(
                    AdResponse(
                        placement,
                        adUnit,
                        mediationRequest,
                        clockStartedAt,
                        now,
                        waterfallAuditResult,
                        baseAuctionResult,
                        exchangeFallback
                    )
                )
            }
        } else {
            // A failed network result is turned into a fetch failure exception. Networks with
            // networkType 3 map to ExchangeFetchFailure and all others to NetworkFetchFailure.
            // When there is no network result, the listener's exception is used.
            val failure: Throwable? = mediationResult
                ?.takeIf { !it.fetchResult.isSuccess }
                ?.let { failedResult ->
                    val message = failedResult.fetchResult.fetchFailure?.message ?: "Unknown error"
                    // If the fetch failure has no message, "Unknown error" is used.
                    if (failedResult.networkModel.networkType == 3) {
                        AuctionException.ExchangeFetchFailure(message)
                    } else {
                        AuctionException.NetworkFetchFailure(message)
                    }
                }
                ?: e

            // The reason taken from this failure is passed to resolveFallback and recorded in the
            // fallback analytics.
            val nonFillDetails = AuctionException.from(failure)

            // Banners only ever fall back to the waterfall. For other ad types the order comes
            // from the ad unit's fallback mode, and the mapping below renames a waterfall step
            // that is not first.
            val fallbackModes = (
                if (placement.adType == Constants.AdType.BANNER) {
                    listOf(FallbackMode.WATERFALL)
                } else {
                    // the ad unit's fallback mode, by its declaration order
                    when (adUnit.fallbackMode.ordinal) {
                        // Waterfall first, then exchange.
                        0 -> listOf(FallbackMode.WATERFALL, FallbackMode.EXCHANGE)
                        // Exchange first, then the waterfall. After the mapping below this becomes
                        // EXCHANGE, WATERFALL_AFTER_EXCHANGE.
                        1 -> listOf(FallbackMode.EXCHANGE, FallbackMode.WATERFALL)
                        // No fallback. resolveFallback then returns a decision with no winner at
                        // once.
                        2 -> emptyList()
                        // The exchange bid is compared with the waterfall winner's pricing value,
                        // or with 0.0 when there is no winner. With a bid of 2.0 against 1.5 the
                        // difference is 0.5, so the exchange goes first. An equal bid also goes
                        // first. When there is no bid, only the waterfall is tried.
                        3 -> exchangeFallback.price
                            ?.let { dtxBid ->
                                val isDtxBidGreater = dtxBid - (waterfallAuditResult.winner?.pricingValue ?: 0.0) >= 0.0

                                if (isDtxBidGreater) {
                                    listOf(FallbackMode.EXCHANGE, FallbackMode.WATERFALL)
                                } else {
                                    listOf(FallbackMode.WATERFALL, FallbackMode.EXCHANGE)
                                }
                            }
                            ?: listOf(FallbackMode.WATERFALL)
                        else -> throw NoWhenBranchMatchedException()
                    }
                }
                ).mapIndexed { index, fallbackMode ->
                    if (index > 0 && fallbackMode == FallbackMode.WATERFALL) {
                        // Only a waterfall step that comes after another step is renamed.
                        // resolveFallback uses this to label a waterfall fill used while the
                        // exchange fallback is not loaded or still loading.
                        FallbackMode.WATERFALL_AFTER_EXCHANGE
                    } else {
                        fallbackMode
                    }
                }

            // The modes are tried in order and the first one that produces a winner decides the
            // response.
            val fallbackDecision = resolveFallback(
                fallbackModes,
                waterfallAuditResult,
                exchangeFallback,
                nonFillDetails.reason
            )

            // The loader state is read after resolveFallback, which may have called loadAd on the
            // exchange fallback.
            val isExchangeFallbackNotLoaded = exchangeFallback.state == FallbackAgent.LoaderState.NOT_LOADED

            // DTX_FALLBACK is attached only when an exchange step was allowed, the exchange
            // fallback is still not loaded and no fallback produced a winner. In every other case
            // the value is null.
            val exchangeProviderShouldBeShown =
                AdResponse.FillStrategy.DTX_FALLBACK
                    .takeIf {
                        fallbackModes.contains(FallbackMode.EXCHANGE) &&
                            isExchangeFallbackNotLoaded &&
                            fallbackDecision.winner == null
                    }

            SettableFuture.create<AdResponse>().apply {
                set(
                    AdResponse(
                        placement,
                        adUnit,
                        mediationRequest,
                        clockStartedAt,
                        fallbackDecision.timestamp,
                        waterfallAuditResult,
                        fallbackDecision.auctionResponse,
                        exchangeFallback,
                        fallbackDecision.winner,
                        fallbackDecision.winnerSource,
                        exchangeProviderShouldBeShown
                    )
                )
            }
        }

        // Every branch above builds resultFuture already set, so this call has no further work to
        // wait on before clientFuture is completed.
        FutureUtils.forward(resultFuture, clientFuture, executorService)
    }

    /**
     * Merges the traditional waterfall results with the non-traditional fetches and picks the
     * highest-CPM success. Non-traditional results are collected only once per request, and later
     * calls reuse them from pendingRequests.
     */
    fun auditWaterfall(
        nonTraditionalRequest: NonTraditionalNetworksRequest,
        traditionalFetchResults: List<NetworkResult>?,
        clockStartedAt: Long,
        e: Throwable?
    ): WaterfallAuditResult {
        val now = clockHelper.getCurrentTimeMillis()

        // The compare-and-set makes only the first call collect the non-traditional fetches. It
        // also marks the request as stopped, so any later call skips collection.
        if (nonTraditionalRequest.stopped.compareAndSet(false, true)) {
            val nonTraditionalFetchResults =
                nonTraditionalRequest.instanceFetches.mapNotNull { (networkModel, pendingRequest) ->

                    // Get the adapter or abort the process for it
                    val pool = nonTraditionalRequest.adapterPool
                    // Networks whose adapter is missing or not a NonTraditionalNetworkAdapter are
                    // dropped from the results entirely, rather than recorded as failed.
                    val adapter = synchronized(pool) {
                        pool.getAdapter(networkModel.name, true)
                    } as? NonTraditionalNetworkAdapter ?: return@mapNotNull null

                    val checkedAt = nonTraditionalRequest.clockHelper.getCurrentTimeMillis()
                    Logger.debug("NonTraditionalNetworksRequest - checking fetch result for ${networkModel.name} instance id ${networkModel.instanceId}")

                    // Starts from the factory's timeout result. A fetch that has not finished, or
                    // whose get throws, is recorded as a timeout.
                    var fetchResult: FetchResult = nonTraditionalRequest.fetchResultFactory.timeout
                    val fetchFuture = pendingRequest.future
                    // get is only called on a completed future, so collecting results never blocks
                    // on a slow network.
                    if (fetchFuture.isDone) {
                        try {
                            fetchResult = fetchFuture.get()
                        } catch (exception: Exception) {
                            Logger.debug("NonTraditionalNetworksRequest - error when getting the fetch result - $exception")
                        }
                    }

                    // Timeouts are reported with the time since the fetch started. For example, a
                    // start time of 1000 and a check at 1800 report a latency of 800 ms, along
                    // with whether the fetch was retried.
                    if (fetchResult.fetchFailure?.errorType == RequestFailure.TIMEOUT) {
                        val latency = checkedAt - pendingRequest.startTime
                        nonTraditionalRequest.analyticsReporter.reportTpnFetchTimeout(
                            nonTraditionalRequest.mediationRequest,
                            networkModel,
                            latency,
                            pendingRequest.retried
                        )
                    }

                    /**
                     * get the CPM and pricing value
                     */
                    val cpm = adapter.getCpm(networkModel.adType, networkModel.instanceId) ?: 0.0
                    // A missing CPM or pricing value counts as 0.0. Such results sort last in the
                    // CPM ordering.
                    val pricingValue = adapter.getPricingValue(networkModel.adType, networkModel.instanceId) ?: 0.0

                    // An instance status is sent only when the mapper returns a state for this
                    // fetch result.
                    FetchStatusMapper.toEntryState(fetchResult)?.let {
                        /**
                         * Track any errors
                         */
                        NonTraditionalNetworksRequest.sendInstanceStatus(networkModel, it, pricingValue)
                    }

                    // The CPM is written both as the result's cpm and under the predicted_ecpm and
                    // ecpm_override keys in the extra instance data.
                    NetworkResult.Builder(
                        fetchResult,
                        networkModel,
                        adapter,
                        nonTraditionalRequest.mediationRequest.requestId
                    )
                        .setPricingValue(pricingValue)
                        .setCpm(cpm)
                        .setExtraInstanceData(
                            mapOf(
                                "predicted_ecpm" to cpm,
                                "ecpm_override" to cpm
                            )
                        )
                        .setDemandSource(adapter.getMarketingName())
                        .build()
                }

            // Stored on the non-traditional request so that a later audit still includes these
            // results, even though collection is skipped then.
            nonTraditionalRequest.pendingRequests.addAll(nonTraditionalFetchResults)
        }

        /**
         * Sort in descending order of cpm
         */
        val fullWaterfallResult = (
            traditionalFetchResults
                ?: emptyList()
            ) + nonTraditionalRequest.pendingRequests

        // The sort is descending by CPM and stable. Results with equal CPM keep their list order,
        // so traditional results stay ahead of non-traditional ones.
        val sortedFetchResults = fullWaterfallResult
            .sortedWith(CpmComparator())

        // The winner is the highest-CPM result that filled, not just the first in the list. When
        // nothing filled it is null, which onAuctionDone and resolveFallback treat as no fill.
        val winner = sortedFetchResults.firstOrNull { it.fetchResult.isSuccess }

        return WaterfallAuditResult(
            placement,
            adUnit,
            mediationRequest,
            winner,
            clockStartedAt,
            now,
            sortedFetchResults
        ).also {
            // A null traditional list means the waterfall future failed. The audit still goes
            // ahead with the non-traditional results alone, and the error is logged.
            if (traditionalFetchResults == null) {
                Logger.error("PlacementRequest - Error while evaluating the networks within the waterfall", e)
            }
            Logger.debug { formatWaterfallAudit(it) }
        }
    }

    /**
     * Tries the fallback modes from first to last, recursing on the rest of the list until one
     * produces a winner. An empty list gives a decision with only a timestamp, which also ends the
     * recursion.
     */
    fun resolveFallback(
        fallbackModes: List<FallbackMode>,
        waterfallAuditResult: WaterfallAuditResult,
        exchangeFallback: ExchangeFallback,
        fallbackDecisionReason: FallbackReason
    ): FallbackDecision {
        // The recursion ends here, and the timestamp records when the fallback search gave up.
        val nextMode = fallbackModes.firstOrNull()
            ?: return FallbackDecision(clockHelper.getCurrentTimeMillis(), null, null, null)
        var nextModeWinner: FallbackWinner? = null
        // Modes other than waterfall and exchange match no case and leave nextModeWinner null, so
        // the next mode is tried.
        when (nextMode) {
            FallbackMode.WATERFALL,
            FallbackMode.WATERFALL_AFTER_EXCHANGE -> {
                // The waterfall is used only when the placement allows falling back to mediation
                // and the audit winner actually filled. When mediation fallback is not allowed, a
                // waterfall fill is only logged and left unused.
                if (placement.canFallbackToMediation()) {
                    // depends on whether TMN had actually responded with a fill
                    val tmnHadFill = waterfallAuditResult.winner?.fetchResult?.isSuccess == true
                    val mediationWinner = if (tmnHadFill) {
                        Logger.info("PlacementRequest - Waterfall fallback - Falling back to mediation winner.")
                        waterfallAuditResult.winner
                    } else {
                        Logger.info("PlacementRequest - Waterfall fallback - there is no TMN fill to fall back to")
                        null
                    }
                    if (mediationWinner != null) {
                        // A waterfall fill used while the exchange fallback is not loaded or still
                        // loading is labelled WATERFALL_DTX_FALLBACK with the EXCHANGE_FALLBACK
                        // reason. Otherwise it is WATERFALL_FALLBACK with the reason from the
                        // failure.
                        val (source, adReturnReason) =
                            if (nextMode == FallbackMode.WATERFALL_AFTER_EXCHANGE &&
                                (exchangeFallback.state == FallbackAgent.LoaderState.NOT_LOADED ||
                                    exchangeFallback.state == FallbackAgent.LoaderState.LOADING)
                            ) {
                                AdResponse.FillStrategy.WATERFALL_DTX_FALLBACK to FallbackReason.EXCHANGE_FALLBACK
                            } else {
                                AdResponse.FillStrategy.WATERFALL_FALLBACK to fallbackDecisionReason
                            }

                        analyticsReporter.reportAuctionFallback(
                            mediationWinner.networkModel,
                            adUnit,
                            mediationRequest,
                            adReturnReason,
                            source.key
                        )
                        // A waterfall winner carries no auction response, so the decision's
                        // auctionResponse is null for this path.
                        nextModeWinner = FallbackWinner(mediationWinner, source, null)
                    }
                } else {
                    // depends on whether TMN had actually responded with a fill
                    val tmnHadFill = waterfallAuditResult.winner?.fetchResult?.isSuccess == true
                    val logSuffix = if (tmnHadFill) {
                        "discarding TMN fill"
                    } else {
                        "no TMN fill to be discarded"
                    }
                    Logger.info("PlacementRequest - Waterfall fallback - 'mediation_fallback' flag is false: $logSuffix")
                }
            }

            // isFilled is checked before loadAd, but it is used only for the log message when the
            // exchange fallback is not allowed.
            FallbackMode.EXCHANGE -> {
                val hasExchangeMarkup = exchangeFallback.isFilled()

                // loadAd is called only when the placement allows the exchange fallback. A markup
                // that is null or did not fill leaves no winner, and the next mode is tried.
                if (placement.canFallbackToExchange()) {
                    val markup = exchangeFallback.loadAd(
                        mediationRequest,
                        ExchangeBidReporter(this, fallbackDecisionReason)
                    )

                    // A successful exchange markup comes with the fallback's filled result, which
                    // the caller passes on as the response's auction result.
                    markup?.takeIf { it.fetchResult.isSuccess }
                        ?.let {
                            nextModeWinner = FallbackWinner(
                                it,
                                AdResponse.FillStrategy.DTX_FALLBACK,
                                exchangeFallback.filledResult
                            )
                        }
                } else {
                    // Only the log text changes here. The exchange fallback is not loaded and no
                    // winner is produced.
                    val logSuffix = if (hasExchangeMarkup) {
                        "not using the exchange fallback markup"
                    } else {
                        "no exchange fallback markup to be discarded"
                    }
                    Logger.info("PlacementRequest - Exchange fallback - 'exchange_fallback' flag is false: $logSuffix")
                }
            }

            else -> {}
        }

        // The timestamp is taken when a winner is found, and onFillResolved uses it as the
        // response's completion time.
        return nextModeWinner
            ?.let {
                FallbackDecision(
                    clockHelper.getCurrentTimeMillis(),
                    it.winner,
                    it.winnerSource,
                    it.auctionResponse,
                )
            }
            ?: resolveFallback(
                fallbackModes.drop(1),
                waterfallAuditResult,
                exchangeFallback,
                fallbackDecisionReason
            )
    }

    /**
     * Builds the debug box for a new request: the mediation request, each waterfall entry with its
     * instance id and pricing value, the non-traditional and programmatic network lists, and the
     * ad unit url.
     */
    private fun formatWaterfall(
        waterfall: WaterfallAuction,
        networksByType: Map<NetworkCategory, List<NetworkModel>>
    ): String {
        val nonTraditionalNetworks = networksByType[NetworkCategory.NON_TRADITIONAL]
        val programmaticNetworks = networksByType[NetworkCategory.PROGRAMMATIC]

        val reqString = "Requested placement - ${placement.name} (id: ${placement.id}) with ad type - ${placement.adType}"
        val mediationString = DebugTreeFormatter.mediationRequestNode(waterfall.mediationRequest).render()
        // An empty waterfall is shown as a single "None" node, so the tree never renders with no
        // children.
        val traditionalNodes = if (waterfall.entries.isEmpty()) {
            listOf(DebugTreeFormatter.TreeNode("None", emptyList()))
        } else {
            waterfall.entries.map { network ->
                val children = ArrayList<DebugTreeFormatter.TreeNode>(3).apply {
                    add(DebugTreeFormatter.TreeNode("instance id: ${network.networkModel.instanceId}", emptyList()))
                    add(DebugTreeFormatter.TreeNode("pricing value: ${network.networkModel.pricingValue}", emptyList()))
                    // Entries that have not been requested yet get no fetch result line. Filled
                    // entries show "Fill" and failed entries show their failure.
                    if (network.fetchResult.isSuccess || network.fetchResult.fetchFailure?.errorType != RequestFailure.NOT_YET_REQUESTED) {
                        val fetchResult = if (network.fetchResult.isSuccess) {
                            "Fill"
                        } else {
                            network.fetchResult.fetchFailure.toString()
                        }
                        add(DebugTreeFormatter.TreeNode("fetch result: $fetchResult", emptyList()))
                    }
                }
                DebugTreeFormatter.TreeNode("Network name: ${network.networkModel.name}", children)
            }
        }
        val nonTraditionalString = NetworkListFormatter.format("Non traditional Networks", nonTraditionalNetworks, false)
        val programmaticString = NetworkListFormatter.format("Programmatic Networks", programmaticNetworks, true)

        // The dummy ad unit is shown as "No URL found" rather than its url.
        val auditUrl = if (adUnit == AdUnit.DUMMY_AD_UNIT) {
            "No URL found"
        } else {
            adUnit.url
        }

        // Each separator ends with spaces and a pipe. trimMargin removes everything up to and
        // including that pipe, so the lines end up aligned inside the box.
        val output = buildString {
            append(mediationString)
            append("\n            |\n            |")
            append(
                DebugTreeFormatter.TreeNode(
                    "Waterfall Mediation Networks",
                    traditionalNodes
                ).render()
            )
            append("\n            |")
            append(nonTraditionalString)
            append("\n            |")
            append(programmaticString)
            append("\n            |\n            |")
            append("Fyber Marketplace URL:\n\t")
            append(auditUrl)
        }

        // The leading space and newline start the box on its own line in the log output.
        return " \n" + DebugTreeFormatter.renderBox(reqString, output.trimMargin())
    }

    /**
     * Result of resolveFallback. All three nullable fields are null when no fallback mode produced
     * a winner, and timestamp then records when the search ended.
     */
    data class FallbackDecision(
        val timestamp: Long,
        val winner: NetworkResult?,
        val winnerSource: AdResponse.FillStrategy?,
        val auctionResponse: BaseTimedResult?,
    )

    /**
     * Winner of one fallback mode, kept until resolveFallback turns it into a FallbackDecision.
     */
    data class FallbackWinner(
        val winner: NetworkResult,
        val winnerSource: AdResponse.FillStrategy,
        val auctionResponse: BaseTimedResult?,
    )

    /**
     * Orders results by CPM from highest to lowest by comparing the second argument's cpm with the
     * first's. For example, cpms of 1.0 and 3.0 sort as 3.0, 1.0.
     */
    internal class CpmComparator : kotlin.Comparator<NetworkResult> {
        override fun compare(a: NetworkResult, b: NetworkResult): Int {
            val cpmA = b.cpm
            val cpmB = a.cpm
            return compareValues(cpmA, cpmB)
        }
    }

    companion object {

        /**
         * Formats the audit result: the mediation request and one node per sorted network result,
         * or "None" when the audit is empty.
         */
        private fun formatWaterfallAudit(waterfallAuditResult: WaterfallAuditResult): String {
            val placement = waterfallAuditResult.placement
            val reqString = "Requested placement - ${placement.name} (id: ${placement.id}) with ad type - ${placement.adType}"
            // An empty result list becomes a single "None" node, in the same way as the empty
            // waterfall in formatWaterfall.
            val sortedFetchResults = waterfallAuditResult.networkResults
                .takeIf { it.isNotEmpty() }
                ?.map {
                    DebugTreeFormatter.networkResultNode(it)
                }?.let {
                    DebugTreeFormatter.TreeNode("Waterfall results", it).render()
                } ?: DebugTreeFormatter.TreeNode("Waterfall results", listOf(DebugTreeFormatter.TreeNode("None", emptyList()))).render()

            val mediationString = DebugTreeFormatter.mediationRequestNode(waterfallAuditResult.mediationRequest).render()

            val output = StringBuilder(mediationString)
            output.append("\n            |\n            |")
            output.append(sortedFetchResults)

            return "\n\n" + DebugTreeFormatter.renderBox(reqString, output.toString().trimMargin())
        }

        /**
         * Formats the final response for the debug log: fallback mode, total time, the winner and
         * its source or a no-fill line, the detailed timings and the ad unit url.
         */
        private fun formatPlacementRequestResult(adResponse: AdResponse): String {
            val placement = adResponse.placement
            val reqString = "Requested placement - ${placement.name} (id: ${placement.id}) with ad type - ${placement.adType}"

            val resultNode = adResponse.networkResult
            // The source shown is the response's primary strategy, which can be null and is then
            // rendered as "null".
            val resultData = if (resultNode != null) {
                val networkInfoNode = DebugTreeFormatter.networkResultNode(resultNode)
                val sourceNode = DebugTreeFormatter.TreeNode("Source - ${adResponse.primaryStrategy?.name}", emptyList())
                DebugTreeFormatter.TreeNode("Winner", listOf(networkInfoNode, sourceNode)).render()
            } else {
                "No fill for this request"
            }

            val mediationString = DebugTreeFormatter.mediationRequestNode(adResponse.getMediationRequest()).render()

            val auditUrl = buildString {
                append("Fyber Marketplace URL:\n\t")
                if (adResponse.adUnit == AdUnit.DUMMY_AD_UNIT) {
                    append("No URL found")
                } else {
                    append(adResponse.adUnit.url)
                }
            }

            // listOfNotNull drops any stage that did not run. A rejected request, for example, has
            // no waterfall, auction or fallback timings, so the detailed timings node is empty.
            val timeTakenNodes = listOfNotNull(
                adResponse.waterfallAuditResult
                    ?.let {
                        DebugTreeFormatter.timedNode(
                            "Waterfall times",
                            it.startTime,
                            it.timestamp
                        )
                    },
                adResponse.fetchResultProvider
                    ?.let {
                        DebugTreeFormatter.timedNode(
                            "Auction request times",
                            it.durationStart,
                            it.durationEnd
                        )
                    },
                adResponse.auctionResult?.filledResult?.let {
                    DebugTreeFormatter.timedNode(
                        "Fallback auction request times",
                        it.durationStart,
                        it.durationEnd
                    )
                },
            )

            val fallbackMode = DebugTreeFormatter.TreeNode(
                "Fallback mode",
                listOf(
                    DebugTreeFormatter.TreeNode(
                        adResponse.adUnit.fallbackMode.name,
                        emptyList()
                    )
                )
            )

            val timeTakenNode = DebugTreeFormatter.TreeNode(
                "Detailed timings",
                timeTakenNodes
            )

            // The total spans from createdAtMs to requestedAtMs, as recorded on the response.
            val totalTime = DebugTreeFormatter.timedNode("Total Request time", adResponse.createdAtMs, adResponse.requestedAtMs)

            val output = buildString {
                append(mediationString)
                append("\n            |")
                append(fallbackMode.render())
                append("\n            |")
                append(totalTime.render())
                append("\n            |")
                append(resultData)
                append("\n            |\n            |")
                append(timeTakenNode.render())
                append("\n            |\n            |")
                append(auditUrl)
            }

            // As in formatWaterfall, the pipe separators let trimMargin align the lines before
            // they are boxed.
            return "\n\n" + DebugTreeFormatter.renderBox(reqString, output.trimMargin())
        }
    }
}
