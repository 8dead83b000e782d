/*
 * Serves the test suite's network screen for a single adapter. It sorts the placements handler's
 * placements into regular, programmatic and additional lists, keeping only entries that belong to
 * this adapter, and posts each list on the main-thread event bus. Construction does the first sort
 * and registers a listener, so every later placement change re-sorts on the shared executor.
 * Fetching takes one of two paths depending on which list holds the entry: regular and additional
 * entries go straight to the adapter. Any other entry waits for the mediation config to load, then
 * runs a single-network auction whose outcome is delivered into a settable future. Test mode info
 * is read from the adapter and also posted on the bus.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.concurrency.ExecutorPool
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import org.json.JSONObject
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * Creating an instance subscribes it to placement changes and may post a test-mode message.
 */
internal class TestSuiteNetworkController(
    val adapter: NetworkAdapter,
    private val sdkConfiguration: SdkConfiguration
) {

    /**
     * One network model's slot in a placement's ad unit, flattened together with that placement
     * and ad unit so the entry can be fetched or shown on its own.
     */
    class PlacementData(
        val networkName: String,
        val instanceId: String,
        val adType: AdType,
        val placement: Placement,
        val adUnit: AdUnit,
        val id: Int,
        val data: Map<String, Any?>
    ) {
        /**
         * Compares every field except data, so two entries that differ only in instance data are
         * equal; the list membership checks in fetch depend on this.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as PlacementData

            if (networkName != other.networkName) return false
            if (instanceId != other.instanceId) return false
            if (adType != other.adType) return false
            if (placement != other.placement) return false
            if (adUnit != other.adUnit) return false
            if (id != other.id) return false
            return true
        }

        /**
         * Mixes the same fields that equals compares (instanceId twice) and leaves data out, which
         * keeps it consistent with equals.
         */
        override fun hashCode(): Int {
            var result = instanceId.hashCode() * 31
            result = (networkName.hashCode() + result) * 31
            result = (instanceId.hashCode() + result) * 31
            result = (adType.hashCode() + result) * 31
            result = (placement.hashCode() + result) * 31
            result = (adUnit.hashCode() + result) * 31
            return id + result
        }

        /**
         * Unlike equals and hashCode, the printed form includes data.
         */
        override fun toString(): String =
            "TPNPlacementMetadata{" +
                    "networkName=$networkName, " +
                    "instanceId='$instanceId', " +
                    "type=$adType, " +
                    "placement=$placement, " +
                    "adUnit=$adUnit, " +
                    "id=$id, " +
                    "data=$data" +
                    "}"
    }

    /**
     * Supplies the timestamps for synthetic show requests and auction audit results.
     */
    private val clockHelper: Utils.ClockHelper = SdkRegistry.clockHelper
    private val screenUtils: ScreenUtils = SdkRegistry.screenUtils

    /**
     * Set only by sendTestModeUpdate, and only when the adapter has test mode and is initialized;
     * otherwise it stays null.
     */
    var testModeInfo: Pair<String, Boolean>? = null

    /**
     * Replaced as a whole by updatePlacements; fetch checks membership here and in
     * additionalPlacements to choose a path.
     */
    private var placements: List<PlacementData> = emptyList()
    private var programmaticPlacements: List<PlacementData> = emptyList()
    /**
     * Starts as null but is set to a list by the first updatePlacements call in init, which is
     * what the !! in fetch relies on.
     */
    private var additionalPlacements: List<PlacementData>? = null

    /**
     * Runs placement-change callbacks, the wait on the loaded mediation config, and the auction
     * and loader listeners.
     */
    private val executor: ScheduledThreadPoolExecutor = ExecutorPool.getInstance()

    /**
     * Must stay declared above init, because property initializers run in order and init passes
     * this listener to the handler.
     */
    val placementListener: EventStream.EventListener<PlacementsHandler.PlacementChangeEvent> =
        EventStream.EventListener { event ->
            updatePlacements(event.placements)
        }

    init {
        // Inside run, placements is the handler's map, not this class's list. The code sorts first
        // and subscribes second, so the lists are filled before change events are delivered.
        SdkRegistry.placementsHandler.run {
            updatePlacements(placements)
            addPlacementsListener(executor, placementListener)
        }

        // Posts nothing if the adapter lacks test mode or is not yet initialized.
        sendTestModeUpdate()
    }

    /**
     * Caches the adapter's test mode info and posts it as message 8. Calling it before the adapter
     * is initialized changes nothing.
     */
    fun sendTestModeUpdate() {
        if (adapter.hasTestMode() && adapter.isInitialized) {
            testModeInfo = adapter.testModeInfo

            EventBus.eventBusMainThread.run {
                sendMessage(
                    obtainMessage(8).apply {
                        obj = adapter.testModeInfo
                    }
                )
            }
        }
    }

    /**
     * Keeps only models whose name equals the adapter's canonical name and whose ad type is not
     * UNKNOWN, creating one entry per model across all placements and ad units. For example, an ad
     * unit holding a programmatic model, a NON_TRADITIONAL model and a plain model of this
     * network, plus one model of another network, yields one entry in each list and drops the
     * fourth model. An empty map empties all three lists.
     */
    private fun updatePlacements(placements: Map<Int, Placement>) {
        val newPlacementList = mutableListOf<PlacementData>()
        val newProgrammaticPlacementList = mutableListOf<PlacementData>()
        val newAdditionalPlacementList = mutableListOf<PlacementData>()

        placements.values.forEach { placement ->
            placement.adUnits.forEach { adUnit ->
                adUnit.networks.filter { networkModel ->
                    networkModel.name == adapter.canonicalName &&
                            networkModel.adType != AdType.UNKNOWN
                }.forEach { model ->
                    val placementData = PlacementData(
                        networkName = model.name,
                        instanceId = model.instanceId,
                        adType = model.adType,
                        placement = placement,
                        adUnit = adUnit,
                        id = model.networkId,
                        data = model.instanceData
                    )
                    // Programmatic takes precedence: a programmatic model with networkType 4 still
                    // lands in the programmatic list, and every matching model lands in exactly
                    // one list.
                    if (model.isProgrammatic()) {
                        newProgrammaticPlacementList.add(placementData)
                    } else if (model.networkType == NetworkModel.NON_TRADITIONAL) {
                        newAdditionalPlacementList.add(placementData)
                    } else {
                        newPlacementList.add(placementData)
                    }
                }
            }
        }

        // Assigns new lists rather than mutating the old ones, so lists that were already posted
        // keep their contents.
        this.placements = newPlacementList
        this.programmaticPlacements = newProgrammaticPlacementList
        this.additionalPlacements = newAdditionalPlacementList

        // Publish the updated placement lists on the main thread event bus
        EventBus.eventBusMainThread.run {
            // Messages 33, 34 and 35 carry the marketing name paired with a copy of the regular,
            // programmatic and additional list, in that order.
            sendMessage(
                obtainMessage(33).apply {
                    obj = Pair(adapter.marketingName, this@TestSuiteNetworkController.placements.toList())
                }
            )

            sendMessage(
                obtainMessage(34).apply {
                    obj = Pair(adapter.marketingName, this@TestSuiteNetworkController.programmaticPlacements.toList())
                }
            )

            sendMessage(
                obtainMessage(35).apply {
                    obj = Pair(adapter.marketingName, this@TestSuiteNetworkController.additionalPlacements?.toList())
                }
            )
        }
    }

    /**
     * Wraps the entry's placement and ad unit in a synthetic show request with a test-suite
     * MediationRequest and current clock readings. It then hands the request to the adapter's show
     * for the entry's instance id, so no auction or fetch happens here.
     */
    fun show(placementData: PlacementData): AdDisplay {
        val fakeRequest: MediationRequest = MediationRequest(
            placementData.adType,
            placementData.placement.id
        ).apply {
            setTestSuiteRequest()
        }
        val showRequest = ShowRequest(
            AdResponse(
                placementData.placement,
                placementData.adUnit,
                fakeRequest,
                clockHelper.getCurrentTimeMillis(),
                clockHelper.getCurrentTimeMillis()
            ),
            clockHelper.getCurrentTimeMillis(),
            null
        )

        // Banner shows are not reported here, because fetch already reports the show event for
        // banners.
        if (placementData.adType != AdType.BANNER) {
            SdkRegistry.analyticsReporter.reportEvent(
                adapter.canonicalName,
                placementData.instanceId,
                EventType.TEST_SUITE_SHOW_FROM_NETWORK_SCREEN
            )
        }

        return adapter.show(
            placementData.adType,
            placementData.instanceId,
            showRequest
        )
    }

    /** The network screen destroyed the banner of [placementData]. */
    fun reportBannerDestroy(placementData: PlacementData) {
        SdkRegistry.analyticsReporter.reportEvent(adapter.canonicalName, placementData.instanceId, EventType.TEST_SUITE_DESTROY_FROM_NETWORK_SCREEN)
    }

    /**
     * Reports analytics first: the request event for non-banners and the show event for banners.
     * Then it chooses a path by membership. Entries found in placements or additionalPlacements
     * are fetched directly from the adapter. Any other entry, such as one from the programmatic
     * list or one dropped by a later re-sort, goes through startAuction.
     */
    fun fetch(
        placementData: PlacementData,
        internalBannerOptions: InternalBannerOptions?
    ): SettableFuture<FetchResult> {
        if (placementData.adType != AdType.BANNER) {
            SdkRegistry.analyticsReporter.reportEvent(
                adapter.canonicalName,
                placementData.instanceId,
                EventType.TEST_SUITE_REQUEST_FROM_NETWORK_SCREEN
            )
        } else {
            SdkRegistry.analyticsReporter.reportEvent(
                adapter.canonicalName,
                placementData.instanceId,
                EventType.TEST_SUITE_SHOW_FROM_NETWORK_SCREEN
            )
        }

        // Membership uses PlacementData.equals, so differing data does not prevent a match.
        return if (!placements.contains(placementData) &&
            !additionalPlacements!!.contains(placementData)) {
            // Other placements go through a single-network auction once the SDK is loaded
            val future: SettableFuture<FetchResult> = SettableFuture.create()
            // The auction reads exchange data and banner defaults from the mediation config, so it
            // starts only once the config's loaded future completes. The future returned below is
            // settled only from startAuction's listeners.
            SdkRegistry.mediationConfig.loadedFuture.addListener(Runnable {
                startAuction(placementData, future, internalBannerOptions)
            }, executor)
            future
        } else {
            // Regular and additional placements are fetched directly from the adapter
            adapter.fetch(
                FetchOptions.Builder(
                    adapter.canonicalName,
                    placementData.adType,
                    screenUtils
                ).apply {
                    instanceId = placementData.instanceId
                    this.internalBannerOptions = internalBannerOptions
                }.build()
            ).future
        }
    }

    /**
     * Runs an auction restricted to this one network and maps its outcome onto future. Errors
     * whose message contains "No fill", results other than AuctionSuccess, and loaded models that
     * are not programmatic all become a NO_FILL result. Other errors are set as exceptions. If a
     * listener receives neither a result nor an error, future is left unset.
     */
    private fun startAuction(
        placementData: PlacementData,
        future: SettableFuture<FetchResult>,
        internalBannerOptions: InternalBannerOptions?
    ) {
        // Builds a new model from the entry instead of reusing the original. It is marked
        // PROGRAMMATIC and carries the entry's ad unit id, instance id and data, plus an ad config
        // made from an empty JSON object.
        val networkModel = NetworkModel(
            adapter.canonicalName,
            -1,
            placementData.adType,
            NetworkModel.PROGRAMMATIC,
            placementData.adUnit.id,
            placementData.instanceId,
            emptyList(),
            placementData.data,
            0.0, 0.0, 0.0, 0.0,
            AdConfigFactory.create(JSONObject()),
            0
        )

        val mediationRequest: MediationRequest = MediationRequest(
            placementData.adType,
            placementData.placement.id
        ).apply {
            setTestSuiteRequest()
            this.internalBannerOptions = internalBannerOptions
            if (placementData.adType == AdType.BANNER) {
                // Banners take their refresh limit from the banner defaults'
                // refresh_no_fill_limit, falling back to 3 when the key is absent or the lookup
                // returns null.
                bannerRefreshLimit = (
                    SdkRegistry.mediationConfig.sdkConfiguration.bannerDefaults().get<Int>("refresh_no_fill_limit", 3) ?: 3
                )
            }
            // Every test-suite auction uses this same fixed session id.
            mediationSessionId = "00000000"
        }

        val placement = placementData.placement
        // Copies the ad unit with its network list replaced by the single synthetic model, so the
        // auction can offer only this network; all other fields carry over unchanged.
        val adUnitOfferingOnlySingleNetwork = with(placementData.adUnit) {
            AdUnit(
                id,
                name,
                adType,
                url,
                configuration,
                listOf(networkModel),
                fallbackMode,
                allowPreloading,
                requestSettings
            )
        }

        // The timeout comes from the ad unit's auction_request_timeout, defaulting to 5.
        // disable_marketplace is read from the defaults for the entry's ad type and defaults to
        // false.
        AuctionRequest(
            mediationRequest,
            listOf(networkModel),
            placement,
            adUnitOfferingOnlySingleNetwork,
            SdkRegistry.mediationConfig.exchangeData,
            SdkRegistry.adapterPool,
            executor,
            clockHelper,
            SdkRegistry.adRequestContext,
            SdkRegistry.analyticsReporter,
            false,
            true,
            null,
            SettableFuture.create()
        ).start(
            placementData.adUnit.url,
            placementData.adUnit.configuration.get("auction_request_timeout", 5) ?: 5,
            WaterfallAuditResult(
                placementData.placement,
                placementData.adUnit,
                mediationRequest,
                clockHelper.getCurrentTimeMillis(),
                clockHelper.getCurrentTimeMillis()
            ),
            when (placementData.adType) {
                AdType.BANNER -> sdkConfiguration.bannerDefaults()
                AdType.REWARDED -> sdkConfiguration.rewardedDefaults()
                AdType.INTERSTITIAL -> sdkConfiguration.interstitialDefaults()
                // updatePlacements filters out UNKNOWN entries, so this branch is reached only for
                // an entry built some other way.
                AdType.UNKNOWN -> throw IllegalArgumentException("Should not happen™")
            }.get("disable_marketplace", false) ?: false,
            SdkRegistry.services.userSessionTracker,
            SdkRegistry.services.trackingIdsUtils,
            SdkRegistry.services.privacyStore
        ).addListener(
            { auctionSuccess, throwable ->
                throwable?.let { error ->
                    if (error.message?.contains("No fill") == true) {
                        // Matching is case-sensitive text matching on the error message; a no-fill
                        // failure is reported as a result, not as an exception.
                        future.set(
                            FetchResult(
                                System.currentTimeMillis(),
                                FetchFailure.NO_FILL
                            )
                        )
                    } else {
                        // Any other auction failure becomes the future's exception.
                        future.setException(error)
                    }
                }
                    ?: auctionSuccess?.let { auction ->
                        when (auction) {
                            is AuctionSuccess -> {
                                // Hands the winning programmatic response to the regular placement
                                // loader; its listener then settles future.
                                PlacementAdLoader(
                                    placement,
                                    placementData.adUnit,
                                    mediationRequest,
                                    SdkRegistry.adapterPool,
                                    screenUtils,
                                    SdkRegistry.services.fetchResultHelper,
                                    SdkRegistry.analyticsReporter,
                                    this.clockHelper,
                                    executor,
                                    false,
                                    ObjectTaggedLogger("Test suite Auction Loader", this) {
                                        "${placementData.adType} - ${placementData.placement.name} - $this"
                                    }
                                ).processExchangeAdResponseProgrammatic(auction)
                                    .addListener(
                                        { result, networkThrowable ->
                                            networkThrowable?.let { error ->
                                                if (error.message?.contains("No fill") == true) {
                                                    // Loader failures use the same "No fill" message
                                                    // check as auction failures.
                                                    future.set(
                                                        FetchResult(
                                                            System.currentTimeMillis(),
                                                            FetchFailure.NO_FILL
                                                        )
                                                    )
                                                } else {
                                                    future.setException(error)
                                                }
                                            }
                                                ?: result?.let { networkResult ->
                                                    if (networkResult.networkModel.isProgrammatic()) {
                                                        // Since the auction offered only the synthetic
                                                        // programmatic model, only a programmatic winner
                                                        // passes its fetch result through.
                                                        future.set(networkResult.fetchResult)
                                                    } else {
                                                        // A model that is not programmatic is reported as
                                                        // NO_FILL rather than passed on.
                                                        future.set(
                                                            FetchResult(
                                                                System.currentTimeMillis(),
                                                                FetchFailure.NO_FILL
                                                            )
                                                        )
                                                    }
                                                }
                                        },
                                        executor
                                    )
                            }

                            else -> {
                                // An auction result other than AuctionSuccess also ends as
                                // NO_FILL.
                                future.set(
                                    FetchResult(
                                        System.currentTimeMillis(),
                                        FetchFailure.NO_FILL
                                    )
                                )
                            }
                        }
                    }
            },
            executor
        )
    }
}
