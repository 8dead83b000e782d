/*
 * Connects the APS SDK to the mediation adapter framework for banner, MREC, interstitial and
 * rewarded slots. It declares the adapter's capabilities and version checks, and onInit decodes
 * the configured meta data into bidPrices. performNetworkFetch checks the slot id and the
 * APSAdapter slot loader, then builds a loader for the ad type that completes the returned future.
 * handleSlotLoad either gives that loader a bid already waiting in APSAdapter.pendingBidInfos or
 * registers it in bidInfoConsumers and starts a slot load. getStateMachine decides whether a
 * repeat fetch reuses the running state machine, and bid prices are read back from cached ads in
 * ready or dirty state.
 */
package com.fyber.offerwall

import android.os.Build
import android.util.Base64
import com.amazon.device.ads.AdRegistration
import com.fyber.fairbid.adapters.APSAdapter
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.sdk.R
import java.util.EnumSet
import java.util.Locale
import org.json.JSONObject

class AmazonAdapter : BaseNetworkAdapter() {
    /**
     * Filled by onInit from the decoded meta data; reading it before onInit succeeds throws
     * UninitializedPropertyAccessException.
     */
    lateinit var bidPrices: Map<String, Double>
    /**
     * One wrapper instance is shared by every bid loader this adapter creates.
     */
    val apsApiWrapper = ApsApiWrapper()

    override fun getNetwork() = Network.AMAZON
    /**
     * The same "9.6.0" literal is compared in isIntegratedVersionBelowMinimum, so both must change
     * together.
     */
    override fun getMinimumSupportedVersion() = "9.6.0"
    override fun getActivities() = listOf<String>()
    override fun getPermissions() = listOf(
        "android.permission.INTERNET",
        "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.ACCESS_WIFI_STATE"
    )

    override fun getAllAdTypeCapabilities(): EnumSet<AdType> =
        EnumSet.of(AdType.BANNER, AdType.REWARDED, AdType.INTERSTITIAL)

    override fun getCredentialsInfo() = emptyList<String>()

    override fun getInstanceNameResource() = R.string.fb_ts_network_instance_slot_uuid

    override fun getIconResource() = R.drawable.fb_ic_network_amazon

    override fun hasTestMode() = true

    override fun isAdapterStartAsync() = true

    /**
     * Reads the price from a cached ad in ready or dirty state, or returns null when there is
     * none; the cast assumes this adapter caches only AmazonCachedAd objects.
     */
    override fun getBidPrice(adType: AdType, instanceId: String): Double? =
        (getCachedAd(adType, instanceId, listOf(FetchState.ready, FetchState.dirty)) as AmazonCachedAd<*>?)?.price

    /**
     * Same lookup as getBidPrice, but returns the per-impression value.
     */
    override fun getBidPriceValue(adType: AdType, instanceId: String): Double? =
        (getCachedAd(adType, instanceId, listOf(FetchState.ready, FetchState.dirty)) as AmazonCachedAd<*>?)?.pricePerImpression

    /**
     * Reuses the state machine for the same ad type and instance. The exception is a failed one,
     * which is cancelled and replaced by a fresh machine (and a shown one, replaced as well).
     */
    override fun getStateMachine(
        fetchStateMap: FetchStateMap,
        fetchOptions: FetchOptions,
        fetchStartTime: Long
    ): FetchStateMachine {
        // The key joins ad type and slot id, so a banner and an interstitial on the same slot id
        // get separate machines.
        val fetchKey = FetchKey(fetchOptions.adType, fetchOptions.networkInstanceId)

        val existingStateMachine = fetchStateMap.stateMachines[fetchKey]

        if (existingStateMachine != null) {
            // The state is read under the machine's own lock because fetch callbacks on other
            // threads can change it.
            val currentState = synchronized(existingStateMachine) { existingStateMachine.state }

            if (currentState == FetchState.failed) {
                // the failed fetch is removed, marked as canceled and replaced by a new one
                val stateMachine = fetchStateMap.stateMachines.remove(fetchKey)
                if (stateMachine != null) {
                    val fetchFailure = FetchFailure(
                        RequestFailure.CANCELED,
                        "The request was canceled"
                    )
                    // The CANCELED failure reaches the old machine's future only when transitionTo
                    // accepts the move, so anyone still waiting on it is released.
                    if (stateMachine.transitionTo(FetchState.failed)) {
                        Logger.debug(
                            "${stateMachine.fetchOptions.networkName} - ${stateMachine.fetchOptions.adType} - setting failure $fetchFailure"
                        )
                        stateMachine.fetchResultFuture.set(stateMachine.fetchResultFactory.createFailure(fetchFailure))
                    }
                }
                return super.getStateMachine(fetchStateMap, fetchOptions, fetchStartTime)
            }
            // a shown ad (dirty) is not answered again: the fetch asks for a new bid
            if (currentState == FetchState.dirty) return super.getStateMachine(fetchStateMap, fetchOptions, fetchStartTime)

            // While a fetch is still running, the slot load is triggered again and the running
            // machine is returned, so the caller shares that fetch.
            if (currentState == FetchState.fetching) {
                val slotSize = when (fetchOptions.adType) {
                    AdType.BANNER -> {
                        // A null banner size falls through to the tablet or phone size: MREC gives
                        // 300x250, any other size on a tablet 728x90, otherwise 320x50.
                        fetchOptions.internalBannerOptions?.bannerSize.let { bannerSize ->
                            when {
                                bannerSize == BannerSize.MREC -> MREC_SIZE
                                fetchOptions.isTablet -> TABLET_BANNER_SIZE
                                else -> BANNER_SIZE
                            }
                        }
                    }
                    else -> null
                }

                when (fetchOptions.adType) {
                    // When no slot loader is registered, the safe calls skip the reload and the
                    // existing machine is still returned.
                    AdType.INTERSTITIAL -> APSAdapter.slotLoader?.loadAPSInterstitialSlot(fetchOptions.networkInstanceId)
                    AdType.REWARDED -> APSAdapter.slotLoader?.loadAPSRewardedSlot(fetchOptions.networkInstanceId)
                    AdType.BANNER -> APSAdapter.slotLoader?.loadAPSBannerSlot(
                        fetchOptions.networkInstanceId,
                        slotSize!!.first,
                        slotSize.second
                    )
                    else -> Unit
                }
            }

            // Any other state, such as ready, reuses the existing machine and its result.
            return existingStateMachine
        }

        // With no machine for this key yet, the base class creates one.
        return super.getStateMachine(fetchStateMap, fetchOptions, fetchStartTime)
    }

    override fun areCredentialsAvailable() = true

    override fun setGdprConsent(gdprConsent: Int) = Unit 

    override fun getTestModeInfo(): Pair<String, Boolean> {
        return "" to AdRegistration.isTestMode()
    }

    override fun getMarketingVersion(): String =
        AdRegistration.getVersion()

    /**
     * Strips the "aps-android-" prefix and whatever follows the last dash. For example,
     * "aps-android-9.6.0-x" becomes "9.6.0". A string with no dash is kept whole after the prefix.
     * The comparison's ordinal 0 is taken as not below the minimum, 1 as below and 2 as
     * undetermined.
     */
    override fun isIntegratedVersionBelowMinimum(): TriState =
        when (Utils.isSemVersionEqualOrGreaterThan(
            marketingVersionSafely.substringAfter("aps-android-")
                .substringBeforeLast("-"),
            "9.6.0"
        ).ordinal) {
            0 -> TriState.FALSE
            1 -> TriState.TRUE
            2 -> TriState.UNDEFINED
            else -> throw NoWhenBranchMatchedException()
        }

    override fun isOnBoard() = getAdapterDisabledReason() == null

    override fun muteAdsOnStart(isMuted: Boolean) {}

    /**
     * Only ready counts as cached; a dirty (already shown) request does not.
     */
    override fun isRequestCached(fetchStateMachine: FetchStateMachine): Boolean {
        val currentState = synchronized(fetchStateMachine) { fetchStateMachine.state }
        return currentState == FetchState.ready
    }

    override fun isMRECSupported() = true

    @Throws(AdapterException::class)
    override fun onInit() {
        try {
            // A missing "meta_data" value fails initialization straight away.
            val metadataString = configuration.getValue("meta_data")
                ?: throw AdapterException(AdapterErrorCode.INVALID_APS_META_DATA)
            // The value is Base64 text holding a JSON object whose keys map to numeric prices.
            val metadataJsonString = ByteArrayUtils.asString(Base64.decode(metadataString, Base64.DEFAULT))
            val metadataJson = JSONObject(metadataJsonString)
            // getDouble throws for any value that is not a number, and the catch below turns that
            // into an invalid meta data error.
            bidPrices = metadataJson.keys().asSequence().associateWith { key ->
                metadataJson.getDouble(key)
            }
        } catch (throwable: Throwable) {
            // Every failure, including the one thrown above, is reported as INVALID_APS_META_DATA,
            // and bidPrices then stays uninitialized.
            throw AdapterException(AdapterErrorCode.INVALID_APS_META_DATA)
        }
    }

    override fun onStart() {
        adapterStarted.set(true)
        // SDK logging is only switched on here and is never switched off.
        if (Logger.isEnabled()) {
            AdRegistration.enableLogging(true)
        }
    }

    public override fun setTestMode(enabled: Boolean) {
        // switches the flag on the SDK instance by reflection, or uses the public API when there is no instance yet
        val instance = ReflectionUtils.getStaticFieldValue(
            AdRegistration::class.java.name,
            "adRegistrationInstance"
        ) as AdRegistration?
        if (instance != null) {
            try {
                // If the field is not found, nothing changes; an access error is printed, and the
                // flag also stays as it was.
                ReflectionUtils.findField(instance.javaClass, "testMode")?.set(instance, enabled)
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }
        } else {
            // Without an SDK instance, the flag is set through the public API instead.
            AdRegistration.enableTesting(enabled)
        }
    }

    override fun getAdapterDisabledReason(): AdapterDisabledReason? {
        // The presence of this SDK class decides whether the APS dependency is integrated.
        return if (!Utils.classExists("com.amazon.device.ads.DtbConstants")) {
            Logger.debug(
                "AmazonAdapter - %s not 'on board': class %s not found in the class path." +
                        " Make sure you've declared the Amazon Aps dependency correctly.",
                marketingName,
                "com.amazon.device.ads.DtbConstants"
            )
            AdapterDisabledReason.SDK_NOT_INTEGRATED
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            AdapterDisabledReason.MINIMUM_OS_REQUIREMENTS_NOT_MET
        } else null
    }

    /**
     * The future is returned at once; configuration and format errors complete it here, and
     * otherwise the bid loader completes it later.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val settableFuture = SettableFuture.create<DisplayableFetchResult>()

        val adType = fetchOptions.adType
        val networkInstanceId = fetchOptions.networkInstanceId
        // An empty slot id cannot be loaded, so the fetch fails as a configuration error.
        if (networkInstanceId.isEmpty()) {
            settableFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "No slot UUID found."
                    )
                )
            )
        } else if (APSAdapter.slotLoader == null) {
            // Without the slot loader, no bid can be requested or delivered.
            settableFuture.set(DisplayableFetchResult(FetchFailure(
                    RequestFailure.INTERNAL, "bidInfo callback handler missing")))
        } else {
            // Every loader receives the same future plus its own PricePointDecoder built on this
            // adapter.
            when (adType) {
                AdType.REWARDED -> {
                    handleSlotLoad(
                        networkInstanceId,
                        ApsRewardedBidLoader(
                            settableFuture,
                            uiThreadExecutorService,
                            contextReference,
                            apsApiWrapper,
                            PricePointDecoder(this@AmazonAdapter)
                        ),
                        LoadRewardedSlotFunction(networkInstanceId)
                    )
                }
                AdType.INTERSTITIAL -> {
                    handleSlotLoad(
                        networkInstanceId,
                        ApsInterstitialBidLoader(
                            settableFuture,
                            uiThreadExecutorService,
                            contextReference,
                            apsApiWrapper,
                            PricePointDecoder(this@AmazonAdapter)
                        ),
                        ApsInterstitialLoadAction(networkInstanceId)
                    )
                }
                AdType.BANNER -> {
                    // This size choice must match the one in getStateMachine so that a reload asks
                    // for the same slot size.
                    fetchOptions.internalBannerOptions?.bannerSize.let { bannerSize ->
                        when {
                            bannerSize == BannerSize.MREC -> MREC_SIZE
                            fetchOptions.isTablet -> TABLET_BANNER_SIZE
                            else -> BANNER_SIZE
                        }
                    }.let { banner ->
                        handleSlotLoad(
                            networkInstanceId,
                            ApsBannerBidLoader(
                                banner.first,
                                banner.second,
                                screenUtils,
                                fetchOptions,
                                settableFuture,
                                uiThreadExecutorService,
                                contextReference,
                                apsApiWrapper,
                                PricePointDecoder(this@AmazonAdapter)
                            ),
                            BannerSlotLoadAction(
                                networkInstanceId,
                                banner.first,
                                banner.second
                            )
                        )
                    }
                }
                else -> settableFuture.set(DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.INTERNAL,
                            "Unsupported ad format ${adType.toString().uppercase(Locale.ROOT)}"
                        )
                    )
                )
            }
        }
        // The caller gets the same future that the loaders or the error branches complete.
        return settableFuture
    }

    // hands over a bid that already arrived for the slot, otherwise registers the loader and starts the slot load
    private fun handleSlotLoad(
        networkInstanceId: String,
        bidResponseLoader: ApsBidLoader<*>,
        loadAction: () -> Unit
    ) {
        // pendingBidInfos and bidInfoConsumers are shared state on APSAdapter, keyed by slot id.
        APSAdapter.run {
            if (pendingBidInfos.containsKey(networkInstanceId)) {
                // A waiting bid is used only once: it is removed and passed to the loader, and no
                // new slot load starts.
                pendingBidInfos.remove(networkInstanceId)?.run {
                    bidResponseLoader.onBidReceived(first, second)
                }
            } else {
                // The registration replaces any earlier consumer for this slot id and must happen
                // before the load, so that the bid callback can find the loader.
                bidInfoConsumers[networkInstanceId] = bidResponseLoader
                loadAction()
            }
        }
    }

    /**
     * Slot sizes as width-to-height pairs, used for both the bid loaders and the slot loader
     * calls.
     */
    companion object Slot {
        @JvmField
        val TABLET_BANNER_SIZE = 728 to 90

        @JvmField
        val BANNER_SIZE = 320 to 50

        @JvmField
        val MREC_SIZE = 300 to 250

    }

}
