/*
 * Runs a single exchange auction as a fallback for a placement and, when it fills, loads the
 * winning marketplace response into a network result. start() builds an auction agent that
 * completes auctionFuture, and onAuctionComplete then moves the shared state to FILL or NO_FILL
 * and arms an expiration timer. loadAd() acts only once state is FILL: it hands the filled data to
 * the caller's callback, then blocks on loadAuctionFallback until the PlacementAdLoader finishes
 * and state becomes LOADED or NOT_LOADED. Every state change passes through StateProperty, which
 * drops transitions the old state does not list and otherwise notifies listeners.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import com.fyber.fairbid.sdk.session.UserSessionTracker
import com.fyber.offerwall.FallbackAgent.LoaderState
import java.util.concurrent.ScheduledExecutorService
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Call start() before loadAd(), because loadAd returns null unless the auction has already moved
 * state to FILL.
 */
internal class ExchangeFallback(
    val placement: Placement,
    val adUnit: AdUnit,
    private val mediationConfig: MediationConfig,
    private val originalMediationRequest: MediationRequest,
    private val clockHelper: Utils.ClockHelper,
    private val analyticsReporter: AdEventReporter,
    private val adapterPool: AdapterPool,
    private val executorService: ScheduledExecutorService,
    private val idUtils: AdRequestContext,
    private val trackingIDsUtils: TrackingIdsUtils,
    private val privacyStore: PrivacyStore,
    private val screenUtils: ScreenUtils,
    private val userSessionTracker: UserSessionTracker,
    private val fetchResultFactory: FetchResult.Factory,
    private val expirationManager: ExpirationManager
) : FallbackAgent {

    /**
     * This list is public and mutable, so callers register by adding to it directly, and
     * removeListener takes entries out.
     */
    val listeners = arrayListOf<FallbackAgent.LoaderListener>()

    /**
     * The state starts at INITIALIZED. Returning false from beforeChange makes the delegate keep
     * the old value, so a disallowed assignment is silently ignored rather than thrown.
     */
    private inner class StateProperty : ObservableProperty<LoaderState>(LoaderState.INITIALIZED) {
        override fun beforeChange(
            property: KProperty<*>,
            oldValue: LoaderState,
            newValue: LoaderState
        ): Boolean {
            // A rejected value produces no log line and no listener call. Listeners run before the
            // new value is stored, so reading state inside onStateChanged still returns the old
            // value.
            return oldValue.transitions.contains(newValue).also {
                if (it) {
                    Logger.debug("FallbackAuction [$oldValue] to [$newValue]")

                    // Iterating over a copy lets a listener remove itself during the callback
                    // without breaking the loop.
                    listeners.toMutableList().forEach { listener ->
                        listener.onStateChanged(oldValue, newValue)
                    }
                }
            }
        }
    }

    override var state: LoaderState by StateProperty()


    /**
     * The auction runs on this separate MediationRequest built from the original, while the
     * original request still goes into the audit result.
     */
    val auctionRequest = MediationRequest(originalMediationRequest)

    /**
     * The AuctionRequest completes this future as its auctionResult. filledResult and price read
     * it with getNow, so they never block.
     */
    val auctionFuture = SettableFuture.create<BaseTimedResult>()

    /**
     * This is null while the auction is pending, and also when the result is not
     * MarketplaceAuctionData.
     */
    override val filledResult: MarketplaceAuctionData?
        get() = auctionFuture.getNow(null) as? MarketplaceAuctionData

    /**
     * This is null while the auction is pending. Once it completes, a result without options or
     * without a price yields 0.0.
     */
    override val price: Double?
        get() = auctionFuture.getNow(null)?.let { it.options?.price ?: 0.0 }

    /**
     * This is true only while state is exactly FILL. After loadAuctionFallback moves state to
     * LOADING, a second loadAd returns null.
     */
    override fun isFilled(): Boolean = state == LoaderState.FILL

    override fun removeListener(listener: FallbackAgent.LoaderListener) {
        listeners.remove(listener)
    }

    override fun start() {
        // Only the first call acts. Once state leaves INITIALIZED, repeated calls do nothing.
        if (state == LoaderState.INITIALIZED) {
            val auctionAgent = AuctionRequest(
                mediationRequest = auctionRequest,
                programmaticNetworks = listOf(),
                placement = placement,
                adUnit = adUnit,
                exchangeData = mediationConfig.exchangeData,
                adapterPool = adapterPool,
                scheduledExecutor = executorService,
                clockHelper = clockHelper,
                idUtils = idUtils,
                analyticsReporter = analyticsReporter,
                isFallback = true,
                demandTestAd = false,
                logger = ObjectTaggedLogger(
                    "FallbackAuctionAgent", this@ExchangeFallback, AdapterLogFormatter(
                        this@ExchangeFallback
                    )
                ),
                auctionResult = auctionFuture
            )

            Logger.debug("ExchangeFallback - FallbackAuctionAgent ($auctionAgent) created  for placement - ${placement.name}(id: ${placement.id})")

            // State moves to REQUESTING before the agent starts, so a result that completes
            // quickly finds state already past INITIALIZED.
            state = LoaderState.REQUESTING
            val currentTimeMillis = System.currentTimeMillis()
            // The timeout comes from the ad unit's auction_request_timeout and defaults to 5. Both
            // audit timestamps use the same start time. disable_marketplace is read from the
            // per-ad-type SDK configuration and defaults to false. The completion listener runs
            // onAuctionComplete on executorService.
            auctionAgent.start(
                adUnit.url,
                timeout = adUnit.configuration["auction_request_timeout", 5] ?: 5,
                auditResult = WaterfallAuditResult(
                    placement,
                    adUnit,
                    originalMediationRequest,
                    currentTimeMillis,
                    currentTimeMillis
                ),
                disableMarketplace = mediationConfig.sdkConfiguration.configurationFor(
                    placement.adType
                )["disable_marketplace", false] ?: false,
                userSessionTracker = userSessionTracker,
                trackingIdsUtils = trackingIDsUtils,
                privacyStore = privacyStore
            ).addListener(
                SettableFuture.Listener<BaseTimedResult> { result, _ ->
                    onAuctionComplete(result)
                },
                executorService
            )
        }
    }

    /**
     * When the timer fires this moves state to EXPIRED, but only if the current state lists
     * EXPIRED among its transitions. Cancellation is ignored.
     */
    private class ExpirationListener(private val exchangeFallback: ExchangeFallback) :
        ExpirableObjectWrapper.ExpirationListener {
        override fun onExpired() {
            exchangeFallback.state = LoaderState.EXPIRED
        }

        override fun onCancelled() {}
    }

    /**
     * This is used to notify that the Fallback agent is done
     */
    private fun onAuctionComplete(result: BaseTimedResult?) {
        // A null result, or any type other than MarketplaceAuctionData, becomes NO_FILL. If
        // getOrCreateTimer returns null, the fill is never marked as expired.
        state = when (result) {
            is MarketplaceAuctionData -> {
                expirationManager.getOrCreateTimer(result.options)
                    ?.addListener(ExpirationListener(this))
                LoaderState.FILL
            }
            else -> {
                Logger.debug("This was not a DTX response, something is 🐡")
                LoaderState.NO_FILL
            }
        }
    }

    /**
     * This sets state to LOADING, asks a PlacementAdLoader to process the exchange response, and
     * returns a future that onAuctionFallbackComplete completes with the NetworkResult or with
     * null.
     */
    fun loadAuctionFallback(
        request: MediationRequest,
        marketplaceAuctionData: MarketplaceAuctionData
    ): SettableFuture<NetworkResult?> {
        val marketplaceFallbackFuture = SettableFuture.create<NetworkResult?>()

        state = LoaderState.LOADING

        PlacementAdLoader(
            placement,
            adUnit,
            request,
            adapterPool,
            screenUtils,
            fetchResultFactory,
            analyticsReporter,
            clockHelper,
            executorService,
            true,
            ObjectTaggedLogger(
                "AuctionAgent Fallback",
                this@ExchangeFallback,
                LogMessageFormatter(this@ExchangeFallback)
            )
        ).processExchangeResponse(marketplaceAuctionData)
            .addListener(
                SettableFuture.Listener<NetworkResult> { future, error ->

                    onAuctionFallbackComplete(marketplaceFallbackFuture, future, error)
                }, executorService
            )

        return marketplaceFallbackFuture
    }

    /**
     * A successful fetch gives LOADED plus the result. An unsuccessful fetch or an error with no
     * result gives NOT_LOADED plus null, so callers see null instead of an exception.
     */
    private fun onAuctionFallbackComplete(
        marketplaceFallbackFuture: SettableFuture<NetworkResult?>,
        future: NetworkResult?,
        error: Throwable?
    ) {
        if (future != null) {
            if (future.fetchResult.isSuccess) {
                state = LoaderState.LOADED
                marketplaceFallbackFuture.set(future)
            } else {
                state = LoaderState.NOT_LOADED
                Logger.debug("ExchangeFallback - Exchange Fallback fill loaded successfully but no fill - ${future.fetchResult.fetchFailure?.message}")
                marketplaceFallbackFuture.set(null)
            }
        } else {
            Logger.debug("ExchangeFallback - Exchange Fallback fill load error - ${error?.message}")
            state = LoaderState.NOT_LOADED
            marketplaceFallbackFuture.set(null)
        }
    }

    override fun loadAd(
        loaderMediationRequest: MediationRequest,
        actionBeforeLoad: (BaseTimedResult) -> Unit
    ): NetworkResult? {
        var result: NetworkResult? = null
        if (isFilled()) {
            Logger.debug("ExchangeFallback - There's an exchange fallback fill, let's load it...")
            // get() blocks the calling thread until the load finishes. Any Throwable, including
            // one thrown by actionBeforeLoad, is logged and turned into null.
            result = try {
                filledResult?.let {
                    actionBeforeLoad(it)
                    loadAuctionFallback(
                        loaderMediationRequest, it
                    ).get()
                }
            } catch (error: Throwable) {
                Logger.debug("ExchangeFallback - Failed to load the exchange fallback markup")
                null
            }
        }
        return result
    }
}
