/*
 * Connects the mediation layer to the Unity Ads SDK. It reports the SDK's activities, permissions
 * and ad formats, and checks that the SDK class is present and the OS level is met. onInit reads
 * test mode and rejects an unsupported device or a missing game ID. onStart writes mediation and
 * privacy metadata, then starts the SDK asynchronously; the init listener resolves adapterStarted.
 * performNetworkFetch returns a future at once. The future is filled immediately on failure, or
 * later by the SDK load listener or the banner's own load. Consent and CPRA choices are written as
 * Unity metadata.
 */
package com.fyber.offerwall

import android.os.Build

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.unityads.UnityAdsInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.concurrency.valueOrDefault
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.user.UserInfo
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.ads.metadata.MediationMetaData
import com.unity3d.ads.metadata.MetaData

import java.util.EnumSet

class UnityAdsAdapter @JvmOverloads constructor(
    private val apiWrapper: UnityAdsApiWrapper = UnityAdsApiWrapper()
) : NetworkAdapter() {

    /**
     * The test-mode value handed to the SDK at initialize. It only changes while adapterStarted
     * has not yet yielded true.
     */
    private var sdkTestMode: Boolean = false
    /**
     * The test-mode value last chosen. It can differ from sdkTestMode after start, which is what
     * getTestModeInfo reports.
     */
    private var testMode: Boolean = false

    override fun getNetwork(): Network {
        return Network.UNITYADS
    }

    override fun getInterceptor(): AbstractInterceptor = UnityAdsInterceptor

    override fun getIconResource() = R.drawable.fb_ic_network_unityads

    override fun getInstanceNameResource(): Int = R.string.fb_ts_network_instance_placement_id

    override fun getActivities(): List<String?> {
        return listOf(
            "com.unity3d.services.ads.adunit.AdUnitActivity",
            "com.unity3d.services.ads.adunit.AdUnitTransparentActivity",
            "com.unity3d.services.ads.adunit.AdUnitTransparentSoftwareActivity",
            "com.unity3d.services.ads.adunit.AdUnitSoftwareActivity"
        )
    }

    override fun getPermissions(): List<String?> {
        return listOf(
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.INTERNET"
        )
    }

    override fun isOnBoard(): Boolean {
        // On board when getAdapterDisabledReason finds no reason, meaning the Unity Ads class is
        // on the class path and the OS is KitKat or newer.
        return adapterDisabledReason == null
    }

    override fun onInit() {
        // Test mode is on if either the stored preference or the config string is true.
        // parseBoolean yields false for anything but a case-insensitive "true", so a value of
        // "yes" leaves it off.
        sdkTestMode =
            adapterStore.sharedPreferences.getBoolean("test_mode_enabled", false) ||
                    java.lang.Boolean.parseBoolean(getConfiguration().optValue("test_mode", "false"))
        testMode = sdkTestMode

        // Checked before the game ID, so an unsupported device reports SDK_NOT_FOUND even when the
        // config is also missing.
        if (!apiWrapper.isSupported()) {
            throw AdapterException(
                AdapterErrorCode.SDK_NOT_FOUND,
                "UnityAds is not supported on this device"
            )
        }
        // A null or empty game ID fails init with NOT_CONFIGURED.
        if (getConfiguration().getValue(CONFIG_GAME_ID).isNullOrEmpty()) {
            throw AdapterException(
                AdapterErrorCode.NOT_CONFIGURED,
                "UnityAds Game ID not found"
            )
        }
    }

    override fun onStart() {
        // Without an application context the SDK is never initialized, and adapterStarted fails
        // with an exception instead.
        contextReference.applicationContext?.let {
            // The metadata is committed before initialize is called, so the name, version and
            // non-behavioral flag are already set when the SDK starts.
            MediationMetaData(it).apply {
                setName(UNITY_ADS_FAIR_BID_NAME)
                setVersion("3.41.2")
                // True when the advertising ID is disabled or the user is flagged as a child. For
                // example, an adult user with the ad ID enabled gives false.
                val nonBehavioral = isAdvertisingIdDisabled || UserInfo.isChild()
                Logger.debug("UnityAdsAdapter - setting COPPA flag with the value of $nonBehavioral")
                set("user.nonbehavioral", nonBehavioral)
            }.commit()
            val gameId = getConfiguration().getValue(CONFIG_GAME_ID)
            apiWrapper.run {
                // Start is asynchronous, since isAdapterStartAsync returns true. adapterStarted is
                // resolved only from these callbacks: true on success and false on failure.
                initialize(it, gameId, sdkTestMode, object : IUnityAdsInitializationListener {
                    override fun onInitializationComplete() {
                        adapterStarted.set(true)
                    }

                    override fun onInitializationFailed(
                        error: UnityAds.UnityAdsInitializationError,
                        message: String
                    ) {
                        Logger.debug("UnityAdsAdapter - Network initialization failed - [${error.name}] \"${message}\"")
                        adapterStarted.set(false)
                    }
                })
                // The SDK's debug mode follows whether this library's Logger is enabled.
                setDebugMode(Logger.isEnabled())
            }
        } ?: adapterStarted.setException(Throwable("There's no app context to start the adapter"))
    }

    override fun isAdapterStartAsync(): Boolean = true

    override fun areCredentialsAvailable(): Boolean {
        return !isConfigEmpty(CONFIG_GAME_ID)
    }

    override fun getCredentialsInfo(): List<String> {
        return listOf("Game ID: ${getConfiguration().getValue(CONFIG_GAME_ID)}")
    }

    override fun getMinimumSupportedVersion() = "4.3.0"

    override fun getMarketingVersion() = apiWrapper.getVersion()

    /**
     * The future is filled right away for an empty placement, a programmatic request or an unknown
     * format. Otherwise the load listener or the banner's load fills it later.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val adType = fetchOptions.adType
        val networkInstanceId = fetchOptions.networkInstanceId

        val resultFuture: SettableFuture<DisplayableFetchResult> = SettableFuture.create()

        // An empty placement ID fails as a configuration error before any ad object is built.
        if (networkInstanceId.isEmpty()) {
            resultFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "No placement found."
                    )
                )
            )
            return resultFuture
        }

        when (adType) {
            // A non-null pmnAd marks a programmatic request, which fails here with NO_FILL.
            // Otherwise UnityAds.load gets a listener holding both the future and the cached ad,
            // so the listener can complete the fetch with this ad.
            AdType.INTERSTITIAL -> {
                val cachedAd = UnityInterstitialCachedAd(
                    UnityAdsInterceptor,
                    AdDisplay.newBuilder().build(),
                    contextReference,
                    networkInstanceId
                )
                fetchOptions.pmnAd?.let {
                    Logger.debug("UnityAdsInterstitialCachedAd - loadPmn() called. PMN = $it")
                    resultFuture.set(
                        DisplayableFetchResult(
                            FetchFailure(
                                RequestFailure.NO_FILL,
                                "Unity Ads does not support programmatic ${cachedAd.adType} yet."
                            )
                        )
                    )
                } ?: run {
                    Logger.debug("UnityAdsInterstitialCachedAd - load() called")
                    UnityAds.load(
                        cachedAd.instanceId,
                        UnityAdsLoadListener(resultFuture, cachedAd)
                    )
                }
            }
            // Same flow as interstitial, using a rewarded cached ad.
            AdType.REWARDED -> {
                val cachedAd = UnityAdsRewardedCachedAd(
                    UnityAdsInterceptor,
                    AdDisplay.newBuilder().build(),
                    contextReference,
                    networkInstanceId
                )
                fetchOptions.pmnAd?.let {
                    Logger.debug("UnityAdsRewardedCachedAd - loadPmn() called. PMN = $it")
                    resultFuture.set(
                        DisplayableFetchResult(
                            FetchFailure(
                                RequestFailure.NO_FILL,
                                "Unity Ads does not support programmatic ${cachedAd.adType} yet."
                            )
                        )
                    )
                } ?: run {
                    Logger.debug("UnityAdsRewardedCachedAd - load() called")
                    UnityAds.load(
                        cachedAd.instanceId,
                        UnityAdsLoadListener(resultFuture, cachedAd)
                    )
                }
            }
            // Banners skip UnityAds.load here. The cached ad receives the future and loads itself,
            // using the screen utilities and the UI-thread executor.
            AdType.BANNER -> {
                val cachedAd = UnityBannerCachedAd(
                    networkInstanceId,
                    screenUtils,
                    contextReference,
                    uiThreadExecutorService,
                    AdDisplay.newBuilder().build()
                )
                fetchOptions.pmnAd?.let {
                    Logger.debug("UnityAdsBannerCachedAd - loadPmn() called. PMN = $it")
                    resultFuture.set(
                        DisplayableFetchResult(
                            FetchFailure(
                                RequestFailure.NO_FILL,
                                "Unity Ads does not support programmatic banners yet."
                            )
                        )
                    )
                } ?: cachedAd.load(resultFuture)
            }
            // UNKNOWN fails as an INTERNAL error.
            AdType.UNKNOWN -> {
                resultFuture.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.INTERNAL,
                            "Unknown ad format"
                        )
                    )
                )
            }
            else -> {}
        }

        return resultFuture
    }

    override fun getAllAdTypeCapabilities(): EnumSet<AdType> {
        // The same three formats that performNetworkFetch loads.
        return EnumSet.of(AdType.INTERSTITIAL, AdType.REWARDED, AdType.BANNER)
    }

    override fun setGdprConsent(hasConsent: Int) {
        // Only 0 and 1 map to a gdpr.consent value. Any other number sets nothing, but commit
        // still runs.
        val metaData = MetaData(contextReference.applicationContext)
        when (hasConsent) {
            0 -> {
                metaData.set("gdpr.consent", false)
            }
            1 -> {
                metaData.set("gdpr.consent", true)
            }
        }
        metaData.commit()
    }

    override fun cpraOptOut(isChecked: Boolean) {
        // The base handling runs first. The Unity metadata then stores the inverse, so opting out
        // (true) writes privacy.consent false.
        super.cpraOptOut(isChecked)

        contextReference.applicationContext?.let {
            MetaData(it).apply {
                set("privacy.consent", !isChecked)
            }.commit()
        } ?: run {
            Logger.warn("There was no `context`, not setting cpraOptOut = $isChecked")
        }
    }

    override fun muteAdsOnStart(muteAds: Boolean) {
        // un-used
    }

    override fun hasTestMode() = true

    override fun getTestModeInfo(): Pair<String, Boolean> {
        // Warns when the chosen mode differs from the one the SDK was started with. For example,
        // starting with false and then choosing true returns the enable-and-restart message paired
        // with true. When the two match, the warning is an empty string.
        val warning = if (testMode != sdkTestMode) {
            "In order to ${if (testMode) "enable" else "disable"} test mode, the app must be restarted."
        } else ""

        return warning to testMode
    }

    override fun setTestMode(testMode: Boolean) {
        this.testMode = testMode
        // Unless adapterStarted already yields true, the new value also goes to sdkTestMode and so
        // to initialize. After a successful start, only testMode changes.
        if (!adapterStarted.valueOrDefault(false)) {
            sdkTestMode = testMode
        }
    }

    override fun getAdapterDisabledReason(): AdapterDisabledReason? {
        // A missing Unity Ads class is checked before the OS level and reports SDK_NOT_INTEGRATED.
        if (!Utils.classExists(UNITY_ADS_CLASS)) {
            Logger.debug(
                "UnityAdsAdapter - %s not 'on board': class %s not found in the class path. Make sure you've declared the Unity Ads dependency correctly.",
                marketingName, UNITY_ADS_CLASS
            )
            return AdapterDisabledReason.SDK_NOT_INTEGRATED
        }
        return when {
            // Devices below KitKat are disabled. Otherwise there is no reason, so isOnBoard
            // returns true.
            Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT -> AdapterDisabledReason.MINIMUM_OS_REQUIREMENTS_NOT_MET
            else -> null
        }
    }

    private companion object {
        private const val UNITY_ADS_CLASS = "com.unity3d.ads.UnityAds"
        /**
         * The configuration key holding the Unity game ID, used by init, start, the credential
         * check and the credentials info.
         */
        const val CONFIG_GAME_ID = "game_id"
        /**
         * Written as the mediation name in the Unity metadata at start.
         */
        const val UNITY_ADS_FAIR_BID_NAME = "FairBid"
    }
}
