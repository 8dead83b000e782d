/*
 * Connects the mediation layer to the HyprMX SDK. onInit reads the distributor ID and builds a
 * HyprMXWrapper, onStart initializes the SDK on the UI thread executor, and the wrapper's listener
 * sets adapterStarted when initialization ends. GDPR and CPRA settings are merged into one HyprMX
 * consent status, which is stored on HyprMXWrapper and pushed to the SDK; later initialize calls
 * read the stored value. performNetworkFetch picks a placement, then creates or reuses one ad
 * object per placement through per-type registries, so overlapping fetches for a placement share a
 * single load. hyprMXWrapper is lateinit, so members that use it need onInit to have run first.
 */
package com.fyber.offerwall

import android.app.Activity
import android.text.TextUtils
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Constants.AdType.BANNER
import com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL
import com.fyber.fairbid.internal.Constants.AdType.REWARDED
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.user.UserInfo
import com.hyprmx.android.sdk.consent.ConsentStatus
import com.hyprmx.android.sdk.core.HyprMX
import com.hyprmx.android.sdk.core.HyprMXIf
import java.util.EnumSet

internal class HyprMXAdapter : NetworkAdapter() {
    /**
     * Set in onInit from configuration. A missing or empty value makes onInit throw, so after a
     * successful onInit it is never empty. Outside test mode it is also the identifier passed to
     * the SDK's initialize call.
     */
    lateinit var distributorId: String

    /**
     * Built once in onInit. getTestModeInfo, setTestMode, performNetworkFetch and initializeSdk
     * read it, so calling any of them before onInit throws UninitializedPropertyAccessException.
     */
    lateinit var hyprMXWrapper: HyprMXWrapper


    // -1 = not set, 0 = false, 1 = true
    private var gdprConsent = -1
    /**
     * Changed only by cpraOptOut and clearCcpaString, using the same -1/0/1 encoding as
     * gdprConsent.
     */
    private var ccpaStatus = -1

    override fun isOnBoard(): Boolean {
        // Checks for the SDK entry class at runtime, so the adapter reports itself as absent when
        // HyprMX isn't bundled.
        return Utils.classExists("com.hyprmx.android.sdk.core.HyprMX")
    }

    override fun getNetwork(): Network {
        return Network.HYPRMX
    }

    override fun getMarketingVersion(): String {
        // Looks up the version field of the SDK's properties class by name, with "unknown" as the
        // fallback value.
        return Utils.getValueWithoutInlining("com.hyprmx.android.sdk.utility.HyprMXProperties", "version", "unknown")
    }

    override fun isAdapterStartAsync(): Boolean {
        // Start is asynchronous: onStart returns at once, and adapterStarted is set later by the
        // initialization listener built in onInit.
        return true
    }

    override fun getMinimumSupportedVersion(): String {
        return "6.2.0"
    }

    override fun getAllAdTypeCapabilities(): EnumSet<Constants.AdType> {
        return EnumSet.of(INTERSTITIAL, REWARDED, BANNER)
    }

    override fun getIconResource(): Int {
        return R.drawable.fb_ic_network_hyprmx
    }

    override fun areCredentialsAvailable(): Boolean {
        return !isConfigEmpty(CONFIG_DISTRIBUTOR_ID)
    }

    override fun getCredentialsInfo(): List<String> {
        return listOf("Distributor ID: ${configuration.getValue(CONFIG_DISTRIBUTOR_ID)}")
    }

    override fun hasTestMode(): Boolean {
        return true
    }

    override fun getTestModeInfo(): Pair<String, Boolean> {
        return "Using test distributorID and placements from HyprMX" to hyprMXWrapper.testMode.get()
    }

    override fun getPermissions(): List<String> {
        return emptyList()
    }

    override fun getActivities(): List<String> {
        return listOf(
            "$HYPR_MX_PACKAGE.activity.HyprMXOfferViewerActivity",
            "$HYPR_MX_PACKAGE.activity.HyprMXRequiredInformationActivity",
            "$HYPR_MX_PACKAGE.activity.HyprMXNoOffersActivity",
            "$HYPR_MX_PACKAGE.overlay.HyprMXBrowserActivity",
        )
    }

    override fun onInit() {
        // A null config value becomes empty, so the single isEmpty check below covers both missing
        // and empty IDs.
        distributorId = configuration.getValue(CONFIG_DISTRIBUTOR_ID) ?: ""
        if (TextUtils.isEmpty(distributorId)) {
            throw AdapterException(AdapterErrorCode.NOT_CONFIGURED, "No Distributor ID for HyprMX.")
        }

        val deviceInfo = SdkRegistry.clockHelper
        // The install ID is the user ID passed to every later HyprMX initialize call.
        val userId = TrackingIdsUtils(
            contextReference.applicationContext,
            deviceInfo
        ).installId()

        hyprMXWrapper = HyprMXWrapper(
            HyprMX,
            contextReference,
            distributorId,
            userId,
            isAdvertisingIdDisabled,
            object : HyprMXIf.HyprMXInitializationListener {
                override fun initializationComplete() {
                    Logger.info("HyprmxAdapter - HyprMX SDK initialization complete")
                    // initializationFailed sets this flag back to false. A successful start
                    // followed by a failed re-initialization, for example through setTestMode,
                    // therefore leaves the adapter marked as not started.
                    adapterStarted.set(true)
                }

                override fun initializationFailed() {
                    Logger.info("HyprmxAdapter - HyprMX SDK initialization failed")
                    adapterStarted.set(false)
                }
            }
        )
    }

    override fun onStart() {
        // Initialization is posted to the UI thread executor rather than run on the caller's
        // thread.
        uiThreadExecutorService.execute {
            initializeSdk(this)
        }
    }

    private fun updateConsentStatus() {
        // Merges both signals, and a decline wins over a grant. gdprConsent 1 with ccpaStatus 0
        // gives {1, 0}, which contains 0, so the result is CONSENT_DECLINED. {1, -1} gives
        // CONSENT_GIVEN, and {-1} gives CONSENT_STATUS_UNKNOWN. Values other than -1, 0 and 1
        // count the same as -1.
        val statusSet = setOf(gdprConsent, ccpaStatus)
        val consentStatus = when {
            statusSet.contains(0) -> {
                ConsentStatus.CONSENT_DECLINED
            }
            statusSet.contains(1) -> {
                ConsentStatus.CONSENT_GIVEN
            }
            else -> {
                ConsentStatus.CONSENT_STATUS_UNKNOWN
            }
        }
        // Kept in the wrapper's shared field as well as sent now, because initializeSdk and
        // setTestMode read that field when they call initialize.
        HyprMXWrapper.consentStatus = consentStatus
        HyprMX.setConsentStatus(HyprMXWrapper.consentStatus)
    }

    override fun setGdprConsent(gdprConsent: Int) {
        this.gdprConsent = gdprConsent
        updateConsentStatus()
    }

    override fun clearCcpaString() {
        super.clearCcpaString()
        // Reset to -1 so that only the GDPR value decides the merged status.
        ccpaStatus = -1
        updateConsentStatus()
    }

    override fun cpraOptOut(optOut: Boolean) {
        super.cpraOptOut(optOut)
        // Opting out maps to 0 (declined), and not opting out maps to 1 (given).
        ccpaStatus = if (!optOut) 1 else 0
        updateConsentStatus()
    }

    override fun muteAdsOnStart(muted: Boolean) {
        // No-op
    }

    override fun setTestMode(testMode: Boolean) {
        hyprMXWrapper.run {
            // Turning test mode on re-runs SDK initialization with the fixed test identifier in
            // place of the distributor ID. Turning it off re-initializes with the distributor ID.
            val placement = if (testMode) {
                TEST_PLACEMENT
            } else {
                distributorId
            }
            this.testMode.set(testMode)
            // Age restriction is true when the advertising ID is disabled or the user is flagged
            // as a child, the same rule initializeSdk uses.
            val ageRestricted = isAdvertisingIdDisabled || UserInfo.isChild()
            Logger.debug("HyprMXAdapter - setting COPPA flag with the value of $ageRestricted")
            hyprMX.initialize(
                contextReference.applicationContext,
                placement,
                userId,
                HyprMXWrapper.consentStatus,
                ageRestricted,
                initializationListener
            )
        }
    }

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val result: SettableFuture<DisplayableFetchResult> = SettableFuture.create()

        // In test mode the configured instance ID is ignored and a fixed test placement per ad
        // type is used. Otherwise the network instance ID is the placement.
        val placement: String = if (hyprMXWrapper.testMode.get()) {
            when (fetchOptions.adType) {
                INTERSTITIAL -> TEST_INTERSTITIAL_PLACEMENT
                REWARDED -> TEST_REWARDED_PLACEMENT
                BANNER -> TEST_BANNER_PLACEMENT
                else -> "Should never happen™"
            }
        } else {
            fetchOptions.networkInstanceId
        }

        val adType = fetchOptions.adType

        // An empty placement fails the fetch at once with a configuration error, without calling
        // the SDK.
        if (placement.isEmpty()) {
            result.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "No placement found."
                    )
                )
            )
        } else {
            if (adType == INTERSTITIAL) {
                // One ad object per placement: while the registered one is still loading, this
                // result gets that load's outcome; once its load has ended, a new ad loads.
                val registered = HyprMxPlacementRegistry.loadedAds[placement]
                if (registered == null || registered.fetchFuture.isDone) {
                    HyprMXCachedInterstitialAd(
                        hyprMXWrapper,
                        result,
                        placement,
                        uiThreadExecutorService,
                        AdDisplay.newBuilder().build()
                    ).apply {
                        loadAd()
                        // The ad is registered after loadAd starts, so a second fetch for the same
                        // placement waits for this one's outcome while it is still loading.
                        HyprMxPlacementRegistry.loadedAds[placement] = this
                    }
                } else {
                    // The new result completes with the same outcome as the registered ad's fetch,
                    // delivered on the UI thread executor.
                    registered.fetchFuture.forwardTo(result, uiThreadExecutorService)
                }
            } else if (adType == REWARDED) {
                // Rewarded ads follow the same one-object-per-placement rule as interstitials,
                // kept in RewardedAdCache.
                val registered = RewardedAdCache.loadedAds[placement]
                if (registered == null || registered.fetchFuture.isDone) {
                    HyprMXRewardedAd(
                        hyprMXWrapper,
                        result,
                        placement,
                        uiThreadExecutorService,
                        AdDisplay.newBuilder().build()
                    ).apply {
                        loadAd()
                        RewardedAdCache.loadedAds[placement] = this
                    }
                } else {
                    registered.fetchFuture.forwardTo(result, uiThreadExecutorService)
                }
            } else if (adType == BANNER) {
                // Banners need an Activity. Without a foreground one, the fetch stays pending
                // until a listener receives a non-null activity.
                contextReference.foregroundActivity?.also { activity ->
                    loadBanner(activity, result, placement)
                } ?: run {
                    Logger.warn("The foreground activity was null. Waiting for a new resumed activity to create the HyprMX banner.")
                    contextReference.activityListeners.add(object : ContextReference.ActivityListener {
                        override fun onActivityAvailable(sender: ContextReference, newActivity: Activity?) {
                            if (newActivity != null) {
                                // The listener removes itself before loading, so later activity
                                // changes don't start more banner loads for this fetch.
                                sender.activityListeners.remove(this)
                                loadBanner(newActivity, result, placement)
                            }
                        }
                    })
                }
            } else {
                // Any ad type outside the three listed capabilities completes the future with an
                // unknown failure.
                result.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.UNKNOWN,
                            "Requested an unsupported ad type: $adType"
                        )
                    )
                )
            }
        }


        // May be returned still pending; the ad objects or the forwarding complete it later.
        return result
    }

    private fun loadBanner(
        activity: Activity,
        result: SettableFuture<DisplayableFetchResult>,
        placement: String
    ) {
        // Same one-per-placement rule as the other ad types: a banner still loading gives this
        // call its outcome.
        val registered = AdsCache.bannerAds[placement]
        if (registered == null || registered.fetchFuture.isDone) {
            HyprMXCachedBannerAd(
                hyprMXWrapper,
                activity,
                result,
                placement,
                uiThreadExecutorService,
                AdsCache,
                screenUtils,
                HyprMXBannerViewFactory(),
                AdDisplay.newBuilder().build()
            ).apply {
                // The banner is registered in AdsCache right after its load starts, so a second
                // call for this placement forwards to it.
                loadAsync()
                AdsCache.bannerAds[placement] = this
            }
        } else {
            registered.fetchFuture.forwardTo(result, uiThreadExecutorService)
        }
    }

    companion object {
        private const val HYPR_MX_PACKAGE = "com.hyprmx.android.sdk"

        private const val CONFIG_DISTRIBUTOR_ID = "distributor_id"

        private const val TEST_PLACEMENT = "10001905201"

        private const val TEST_INTERSTITIAL_PLACEMENT = "Test_Android_INT"
        private const val TEST_BANNER_PLACEMENT = "Test_Android_320x50"
        private const val TEST_REWARDED_PLACEMENT = "Test_Android_RV"

        /**
         * Runs the first initialization with the distributor ID and the last stored consent
         * status. setTestMode uses the same call shape, with the test identifier when test mode is
         * on.
         */
        @JvmStatic
        private fun initializeSdk(adapter: HyprMXAdapter) {
            with(adapter.hyprMXWrapper) {
                val ageRestricted = adapter.isAdvertisingIdDisabled() || UserInfo.isChild()
                Logger.debug("HyprMXAdapter - setting COPPA flag with the value of $ageRestricted")
                hyprMX.initialize(
                    contextReference.applicationContext,
                    distributorId,
                    userId,
                    HyprMXWrapper.consentStatus,
                    ageRestricted,
                    initializationListener
                )
            }
        }
    }
}
