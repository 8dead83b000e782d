/*
 * Loads an ad for one placement after an auction win and reports the outcome through one settable
 * future. There are two entry points: a programmatic network response and a Marketplace bid. Each
 * entry point looks up an adapter from the shared pool, reports the auction response, builds fetch
 * options and hands off to startNetworkRequest. If the adapter or the network configuration cannot
 * be found, the future is failed with an exception instead. startNetworkRequest wraps the adapter
 * fetch in a timeout, reports request, success, error, timeout and late-load analytics, and posts
 * load status events. It then completes the future with a NetworkResult.
 */
package com.fyber.offerwall

import android.os.Handler
import android.os.Message
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Holds the context of a single placement load. isFallback is passed to the Marketplace (Fmp)
 * reporting calls only, and not to the late-load ones.
 */
class PlacementAdLoader(
    private val placement: Placement,
    private val adUnit: AdUnit,
    private val mediationRequest: MediationRequest,
    private val adapterPool: AdapterPool,
    private val screenUtils: ScreenUtils,
    private val fetchResultFactory: FetchResult.Factory,
    private val analyticsReporter: AdEventReporter,
    private val clockHelper: Utils.ClockHelper,
    private val scheduledExecutor: ScheduledExecutorService,
    private val isFallback: Boolean,
    private val logger: ObjectTaggedLogger,
) {

    /**
     * Both entry points return this same future. It is completed either directly on a lookup
     * failure or by the listener registered in startNetworkRequest, so callers receive the outcome
     * asynchronously.
     */
    private val auctionResultFuture = SettableFuture.create<NetworkResult>()

    /**
     * Fetches an ad for a programmatic auction response.
     */
    fun processExchangeAdResponseProgrammatic(
        auctionResponse: AuctionSuccess
    ): SettableFuture<NetworkResult> {
        // pmnAd identifies the programmatic network that won, and auctionData travels unchanged
        // into every analytics call and into the final NetworkResult.
        val pmnAd = auctionResponse.pmnAd
        val auctionData = auctionResponse.auctionData
        logger.log("processProgrammaticResponse called for : [$pmnAd]")
        val network = pmnAd.pmnId
        // Pool access is synchronized on the pool itself, so concurrent loaders sharing one pool
        // do not interleave lookups.
        val adapter = synchronized(adapterPool) { adapterPool.getAdapter(network, true) }
        // A null lookup also fails this is-check, so a missing adapter and an adapter of another
        // kind both take the "adapter could not be found" branch.
        if (adapter is ProgrammaticNetworkAdapter) {
            val canonicalName = adapter.getCanonicalName()
            // The adapter's canonical name is matched against the waterfall's programmatic
            // networks. If names repeat, the first match supplies the instance id and load
            // timeout.
            val networkModel = auctionResponse.programmaticNetworks.firstOrNull {
                it.name == canonicalName
            }
            if (networkModel != null) {
                // The auction success is reported before any fetch starts, so it is recorded even
                // if the load later fails or times out.
                analyticsReporter.reportPmnAuctionSuccess(
                    networkModel,
                    placement,
                    adUnit,
                    mediationRequest,
                    auctionData
                )
                // Setting pmnAd on the options matters downstream: startNetworkRequest treats any
                // options with a non-null pmnAd as a programmatic load and uses the Pmn reporting
                // calls.
                val fetchOptionsBuilder =
                    FetchOptions.Builder(networkModel.name, placement.adType, screenUtils)
                        .networkInstanceId(networkModel.instanceId)
                        .setAuctionLoad(true)
                        .pmnAd(pmnAd)
                        .setPlacement(placement)
                        .withBannerOptions(mediationRequest.internalBannerOptions)

                val fetchOptions = FetchOptions(fetchOptionsBuilder)
                logger.log("processExchangeAdResponseProgrammatic success for network: $network [${placement.adType}]")
                // The demand source label is the adapter's marketing name plus " bidder"; for
                // example, a name "Foo" becomes "Foo bidder". The timeout comes from the matched
                // network model.
                startNetworkRequest(
                    adapter,
                    networkModel,
                    fetchOptions,
                    auctionData,
                    "${adapter.marketingName} bidder",
                    networkModel.getLoadTimeoutSeconds()
                )
            } else {
                // The network exists as an adapter but not as a programmatic entry in this
                // waterfall, so the failure is reported and no fetch is attempted.
                analyticsReporter.reportPmnAuctionFailure(
                    placement,
                    adUnit,
                    mediationRequest,
                    auctionData,
                    "The waterfall doesn't contain this network as a programmatic one"
                )
                logger.log("There was an issue retrieving the proper network configuration from the waterfall")
                // Failing the future here means startNetworkRequest never runs, so no LOADING
                // status or load-request event is emitted for this response.
                auctionResultFuture.setException(AdapterErrors.NetworkConfigMissing())
            }
        } else {
            analyticsReporter.reportPmnAuctionFailure(
                placement,
                adUnit,
                mediationRequest,
                auctionData,
                "The programmatic adapter could not be found"
            )
            logger.log("processExchangeAdResponseProgrammatic cannot find PMN adapter for $network")
            // Completes the future exceptionally with the network id, so callers can tell which
            // programmatic adapter was absent.
            auctionResultFuture.setException(AdapterErrors.PmnAdapterMissing(network))
        }
        return auctionResultFuture
    }

    /**
     * Fetches an ad utilising the Marketplace.
     */
    fun processExchangeResponse(
        auctionResponse: MarketplaceAuctionData
    ): SettableFuture<NetworkResult> {
        // The Marketplace response carries its own auction data (options) and the bid, which is
        // attached to the fetch options below.
        val auctionData = auctionResponse.options
        val bidResponse = auctionResponse.marketplaceAuctionResponse
        // Builds a network model for the Marketplace fetch.
        val networkModel = NetworkModel(
            Network.FYBERMARKETPLACE.canonicalName,
            -1,
            placement.adType,
            3,
            adUnit.id,
            placement.name,
            emptyList(),
            emptyMap(),
            0.0,
            bidResponse.price,
            0.0,
            0.0,
            AdConfigFactory.DEFAULT,
            0
        )
        // The model is built with the Marketplace canonical name, so this lookup always targets
        // the Marketplace adapter, whatever the auction returned.
        val network = networkModel.name
        val adapter = synchronized(adapterPool) { adapterPool.getAdapter(network, true) }
        // Unlike the programmatic path, any non-null adapter is accepted here, with no type check.
        if (adapter != null) {
            analyticsReporter.reportFmpResponseSuccess(
                placement,
                adUnit,
                mediationRequest,
                auctionData,
                isFallback
            )
            // No pmnAd is supplied here, only the bid. startNetworkRequest relies on this through
            // its isPmnLoad check to choose the Fmp reporting branch.
            val fetchOptionsBuilder =
                FetchOptions.Builder(networkModel.name, placement.adType, screenUtils)
                    .networkInstanceId(networkModel.instanceId)
                    .setAuctionLoad(true)
                    .setBid(bidResponse)
                    .setPlacement(placement)
                    .withBannerOptions(mediationRequest.internalBannerOptions)
            val fetchOptions = FetchOptions(fetchOptionsBuilder)
            logger.log("processExchangeResponse [${placement.adType}]")
            // The timeout is read from the ad unit configuration key exchange_load_timeout. The
            // elvis operator also covers a null return from get, so the load always gets a
            // whole-second timeout.
            startNetworkRequest(
                adapter,
                networkModel,
                fetchOptions,
                auctionData,
                auctionData.getDemandSource(),
                adUnit.configuration.get("exchange_load_timeout", 10) ?: 10 // default to 10 seconds.
            )
        } else {
            analyticsReporter.reportFmpResponseFailure(
                placement,
                adUnit,
                mediationRequest,
                auctionData,
                "The Marketplace adapter could not be found",
                isFallback
            )
            // Without a Marketplace adapter the future fails immediately and no status events are
            // posted.
            auctionResultFuture.setException(AdapterErrors.MarketplaceAdapterMissing())
        }
        return auctionResultFuture
    }

    /**
     * Starts the adapter fetch, races it against timeoutSeconds, and turns whatever arrives first
     * into a NetworkResult on auctionResultFuture. Analytics, load status events and late-load
     * reporting are all wired up here, and every listener runs on scheduledExecutor.
     */
    private fun startNetworkRequest(
        adapter: NetworkAdapter,
        networkModel: NetworkModel,
        fetchOptions: FetchOptions,
        auctionData: AuctionData,
        demandSource: String,
        timeoutSeconds: Int
    ) {
        logger.log("startNetworkRequest calling adapter start: ${adapter.getCanonicalName()}[${fetchOptions.adType}] fo = $fetchOptions")
        // LOADING is posted before the fetch starts, so event bus receivers see the start of each
        // load even if the fetch finishes synchronously.
        postLoadStatus(
            PmnLoadStatus(
                PmnLoadStatus.LoadState.LOADING,
                networkModel.name,
                fetchOptions.networkInstanceId
            )
        )

        // Latency for both the normal and the late reports is measured from this point, so it
        // includes the time spent inside adapter.fetch.
        val startTime = clockHelper.getCurrentTimeMillis()
        val isPmnLoad = fetchOptions.pmnAd != null
        // The handle exposes the adapter's own future. The timeout wrapper below observes it and
        // leaves it running after the deadline.
        val fetchHandle = adapter.fetch(fetchOptions)
        val fetchFuture = fetchHandle.future
        // The wrapped future fails with a timeout error if fetchFuture has not finished within
        // timeoutSeconds. For example, with the default Marketplace value of 10, it fails after 10
        // seconds.
        val timeoutFuture = FutureUtils.withTimeout(
            fetchFuture,
            scheduledExecutor,
            timeoutSeconds.toLong(),
            TimeUnit.SECONDS
        ).also {
            // After a timeout the fetch may still complete; its late result is reported separately.
            it.addListener(
                { _, error ->
                    if (FutureUtils.isTimeoutException(error)) {
                        // A listener is attached to the original fetch only after the timeout has
                        // fired, so late results are reported only for loads that already counted
                        // as timed out. They never reach auctionResultFuture, which the timeout
                        // already completed.
                        fetchFuture.addListener({ lateResult, lateError ->
                            if (lateResult?.fetchFailure?.errorType == RequestFailure.CANCELED) {
                                // A cancelled late fetch produces no late-load report.
                                return@addListener
                            }
                            // Late latency exceeds the timeout. For example, with a 10 second
                            // timeout and a result at 12.5 seconds, the latency is 12500 ms.
                            val latency = clockHelper.getCurrentTimeMillis() - startTime
                            if (isPmnLoad) {
                                // If the late fetch yields neither a result nor an error, nothing
                                // is reported, and the same holds in the Fmp branch below.
                                if (lateResult != null) {
                                    if (lateResult.isSuccess) {
                                        analyticsReporter.reportPmnLateLoadSuccess(
                                            networkModel,
                                            placement,
                                            adUnit,
                                            mediationRequest,
                                            auctionData,
                                            latency
                                        )
                                    } else {
                                        analyticsReporter.reportPmnLateLoadError(
                                            networkModel,
                                            placement,
                                            adUnit,
                                            mediationRequest,
                                            auctionData,
                                            "The fetch was unsuccessful",
                                            latency,
                                        )
                                    }
                                } else if (lateError != null) {
                                    analyticsReporter.reportPmnLateLoadError(
                                        networkModel,
                                        placement,
                                        adUnit,
                                        mediationRequest,
                                        auctionData,
                                        "The following error arose when fetching the network: ${lateError.message}",
                                        latency
                                    )
                                }
                            } else {
                                if (lateResult != null) {
                                    if (lateResult.isSuccess) {
                                        analyticsReporter.reportFmpLateLoadSuccess(
                                            placement,
                                            adUnit,
                                            mediationRequest,
                                            auctionData,
                                            latency,
                                        )
                                    } else {
                                        analyticsReporter.reportFmpLateLoadError(
                                            placement,
                                            adUnit,
                                            mediationRequest,
                                            auctionData,
                                            "The fetch was unsuccessful",
                                            latency,
                                        )
                                    }
                                } else if (lateError != null) {
                                    analyticsReporter.reportFmpLateLoadError(
                                        placement,
                                        adUnit,
                                        mediationRequest,
                                        auctionData,
                                        "The following error arose when fetching the network: ${lateError.message}",
                                        latency
                                    )
                                }
                            }
                        }, scheduledExecutor)
                    }
                },
                scheduledExecutor
            )
        }

        // The load request is reported after the fetch has been started and the timeout wired, in
        // the branch chosen by whether pmnAd was set.
        if (isPmnLoad) {
            analyticsReporter.reportPmnLoadRequest(
                networkModel,
                placement,
                adUnit,
                mediationRequest,
                auctionData
            )
        } else {
            analyticsReporter.reportFmpLoadRequest(
                placement,
                adUnit,
                mediationRequest,
                auctionData,
                isFallback
            )
        }

        // The main completion listener runs once, when the fetch succeeds, fails or times out. It
        // reports analytics, posts the final status, and then always completes
        // auctionResultFuture.
        timeoutFuture.addListener({ fetchResult, error ->
            if (fetchResult?.fetchFailure?.errorType == RequestFailure.CANCELED) {
                // Cancelled fetches are not reported, but the auction result is still set.
                auctionResultFuture.set(NetworkResult.Builder(fetchResult, networkModel, adapter, mediationRequest.requestId).build())
                // This early return skips analytics, the final status event, and the pricing,
                // demand source and creative fields on the result, which carries only the raw
                // cancelled fetch result.
                return@addListener
            }
            // On a timeout this latency is roughly timeoutSeconds in milliseconds, for example
            // about 10000 for a 10 second limit.
            val latency = clockHelper.getCurrentTimeMillis() - startTime
            if (isPmnLoad) {
                if (fetchResult != null) {
                    if (fetchResult.isSuccess) {
                        analyticsReporter.reportPmnLoadSuccess(
                            networkModel,
                            placement,
                            adUnit,
                            mediationRequest,
                            auctionData,
                            latency
                        )
                    } else {
                        analyticsReporter.reportPmnLoadError(
                            networkModel,
                            placement,
                            adUnit,
                            mediationRequest,
                            auctionData,
                            "The fetch was unsuccessful",
                            latency,
                        )
                    }
                } else if (error != null) {
                    // Timeouts are reported separately from other errors, and timeoutSeconds is
                    // included so the configured limit can be seen next to the measured latency.
                    if (FutureUtils.isTimeoutException(error)) {
                        analyticsReporter.reportPmnLoadTimeout(
                            networkModel,
                            placement,
                            adUnit,
                            mediationRequest,
                            auctionData,
                            latency,
                            timeoutSeconds
                        )
                    } else {
                        analyticsReporter.reportPmnLoadError(
                            networkModel,
                            placement,
                            adUnit,
                            mediationRequest,
                            auctionData,
                            "The following error arose when fetching the network: ${error.message}",
                            latency
                        )
                    }
                }
            } else {
                if (fetchResult != null) {
                    if (fetchResult.isSuccess) {
                        analyticsReporter.reportFmpLoadSuccess(
                            placement,
                            adUnit,
                            mediationRequest,
                            auctionData,
                            latency,
                            isFallback
                        )
                    } else {
                        analyticsReporter.reportFmpLoadError(
                            placement,
                            adUnit,
                            mediationRequest,
                            auctionData,
                            "The fetch was unsuccessful",
                            latency,
                            isFallback
                        )
                    }
                } else if (error != null) {
                    // This mirrors the Pmn branch, adding isFallback to each Marketplace report.
                    if (FutureUtils.isTimeoutException(error)) {
                        analyticsReporter.reportFmpLoadTimeout(
                            placement,
                            adUnit,
                            mediationRequest,
                            auctionData,
                            latency,
                            timeoutSeconds,
                            isFallback
                        )
                    } else {
                        analyticsReporter.reportFmpLoadError(
                            placement,
                            adUnit,
                            mediationRequest,
                            auctionData,
                            "The following error arose when fetching the network: ${error.message}",
                            latency,
                            isFallback
                        )
                    }
                }
            }

            when {
                // Only a completed result posts LOAD_SUCCESS or LOAD_FAILURE here. When the future
                // failed, fetchResult is null and the status is posted in the error branch below
                // instead.
                fetchResult?.isSuccess == true -> {
                    postLoadStatus(
                        PmnLoadStatus(
                            PmnLoadStatus.LoadState.LOAD_SUCCESS,
                            networkModel.name,
                            fetchOptions.networkInstanceId
                        )
                    )
                    logger.log("Fetch succeeded for network: ${networkModel.name}")
                }

                fetchResult != null -> {
                    postLoadStatus(
                        PmnLoadStatus(
                            PmnLoadStatus.LoadState.LOAD_FAILURE,
                            networkModel.name,
                            fetchOptions.networkInstanceId
                        )
                    )
                    logger.log("Fetch failed for network: ${networkModel.name}")
                }
            }

            // The order of precedence is error first, then the fetch result, and otherwise a
            // generic UNKNOWN failure stamped with the current time. This guarantees the future is
            // always set with a non-null FetchResult.
            val loadResult = when {
                error != null -> {
                    logger.logFormatted(
                        "There was an error while fetching \"%s\" with fo=%s. Error - %s",
                        networkModel.name,
                        fetchOptions,
                        error.message.toString()
                    )
                    // A timeout posts LOAD_TIMEOUT and becomes a TIMEOUT failure, so downstream
                    // code receives an ordinary failed FetchResult rather than an exception.
                    if (FutureUtils.isTimeoutException(error)) {
                        postLoadStatus(
                            PmnLoadStatus(
                                PmnLoadStatus.LoadState.LOAD_TIMEOUT,
                                networkModel.name,
                                fetchOptions.networkInstanceId
                            )
                        )
                        fetchResultFactory.createFailure(
                            FetchFailure(
                                RequestFailure.TIMEOUT,
                                "Request timed out"
                            )
                        )
                    } else {
                        postLoadStatus(
                            PmnLoadStatus(
                                PmnLoadStatus.LoadState.UNKNOWN_ERROR,
                                networkModel.name,
                                fetchOptions.networkInstanceId
                            )
                        )
                        // Any other error is recorded as SKIPPED, using the message of the error's
                        // cause. That message may be null when the cause has none.
                        fetchResultFactory.createFailure(
                            FetchFailure(
                                RequestFailure.SKIPPED,
                                error.cause?.message
                            )
                        )
                    }
                }

                fetchResult != null -> fetchResult

                else -> FetchResult(clockHelper.getCurrentTimeMillis(), FetchFailure.UNKNOWN)
            }

            // Setting the future completes the load. The auction metadata is attached even to
            // failures, so the result always carries the auction's pricing value and the demand
            // source passed in.
            auctionResultFuture.set(
                NetworkResult.Builder(
                    loadResult,
                    networkModel,
                    adapter,
                    mediationRequest.requestId
                )
                    .setPricingValue(auctionData.getPricingValue())
                    .setDemandSource(demandSource)
                    .setAdvertiserDomain(auctionData.getAdvertiserDomain())
                    .setCreativeId(auctionData.getCreativeId())
                    .setCampaignId(auctionData.getCampaignId())
                    .build()
            )

            // The final log line shows either "success" or the failure message of the FetchResult
            // that was actually delivered.
            logger.logFormatted(
                "setAuctionResult finished: %s  - ct: [%s] %s",
                adapter.getCanonicalName(),
                fetchOptions.adType,
                if (loadResult.isSuccess) "success" else "failed: ${loadResult.fetchFailure?.message}"
            )

        }, scheduledExecutor)
    }

    /**
     * The payload posted to the event bus for each load state change, identifying the network by
     * its name and instance id.
     */
    class PmnLoadStatus(
        val status: LoadState,
        val networkName: String,
        val networkInstanceId: String
    ) {
        /**
         * During one load, LOADING is posted first. Then at most one of the other states is
         * posted, chosen by the outcome, and none is posted for a cancelled fetch.
         */
        enum class LoadState {
            LOADING,
            LOAD_SUCCESS,
            LOAD_FAILURE,
            LOAD_TIMEOUT,
            UNKNOWN_ERROR
        }

        /**
         * Renders all three fields, quoting the name and the instance id.
         */
        override fun toString(): String {
            return "PmnLoadStatus{" +
                    "status=" + status +
                    ", networkName='" + networkName + '\'' +
                    ", networkInstanceId='" + networkInstanceId + '\'' +
                    '}'
        }
    }

    /**
     * postLoadStatus is exposed as a static method, so other code can post the same status events
     * without a loader instance.
     */
    companion object {
        /**
         * A message is built only when the bus has receivers for this id, so with no listeners
         * every status post costs just the receiver check.
         */
        @JvmStatic
        fun postLoadStatus(status: PmnLoadStatus) {
            // 19 is the event bus id of the PMN load status event
            if (EventBus.hasReceivers(19)) {
                // The message goes to the bus's main-thread handler, so receivers handle the
                // status later on that thread, not on the executor thread that posted it.
                val eventBusMainThread: Handler = EventBus.eventBusMainThread
                val message: Message = eventBusMainThread.obtainMessage(19)
                // The status object itself is attached as the message payload, so receivers read
                // it from obj.
                message.obj = status
                eventBusMainThread.sendMessage(message)
            }
        }
    }
}
