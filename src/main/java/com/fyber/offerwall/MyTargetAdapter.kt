/*
 * Connects the MyTarget ad SDK to the mediation framework as a network adapter for banner,
 * interstitial and rewarded ads, with only interstitial and rewarded offered for programmatic
 * bidding. onInit runs before the fetch and test-mode paths can work fully: it loads the
 * configured test device ids, starts a background lookup of the device's instance id and sets the
 * age-restriction flag. performNetworkFetch checks the context and slot id, then hands the load to
 * a UI-thread helper that builds a cached ad and attaches a listener, and that listener completes
 * the returned future. The test device set and the instance id future are shared by onInit,
 * getTestModeInfo and setTestMode, while the privacy setters pass consent flags straight to the
 * SDK.
 */
package com.fyber.offerwall

import android.Manifest
import android.content.Context
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.user.UserInfo
import com.my.target.common.MyTargetConfig
import com.my.target.common.MyTargetManager
import com.my.target.common.MyTargetPrivacy
import com.my.target.common.MyTargetUtils
import java.util.EnumSet
import java.util.concurrent.Future

const val MYTARGET_ADAPTER_VERSION = "5.12.1"

/**
 * The wrapper is kept for SDK calls, and the no-argument constructor supplies a default one.
 */
class MyTargetAdapter(
    private val apiWrapper: MyTargetApiWrapper
) : NetworkAdapter(), ProgrammaticNetworkAdapter {

    constructor() : this(MyTargetApiWrapper())

    /**
     * Stays null until onInit runs, so any test-mode lookup before then sees a blank instance id.
     */
    private var instanceIdFuture: Future<String>? = null
    /**
     * Computed once at construction, so isOnBoard reflects whether the SDK activity class was on
     * the class path at that moment; null means the adapter is usable.
     */
    val disabledReason: AdapterDisabledReason? =
            getAdapterDisabledReason()
    /**
     * Holds instance ids from the configured list plus any added by setTestMode, and the whole set
     * is passed to the SDK config each time setTestMode runs.
     */
    private val testDevices = mutableSetOf<String>()

    override fun getMinimumSupportedVersion(): String = MYTARGET_ADAPTER_VERSION

    override fun isOnBoard(): Boolean = disabledReason == null

    /**
     * No credentials are checked here, so they are reported as available and none are listed.
     */
    override fun areCredentialsAvailable(): Boolean = true
    override fun getCredentialsInfo(): List<String> = emptyList()

    /**
     * Looks up the SDK's activity class by name; when it is absent the error is logged and
     * SDK_NOT_INTEGRATED is returned.
     */
    override fun getAdapterDisabledReason(): AdapterDisabledReason? =
            if (Utils.classExists("com.my.target.common.MyTargetActivity")) null
            else {
                Logger.error(
                    "MyTargetAdapter - $marketingName not 'on board': " +
                        "class com.my.target.common.MyTargetActivity not found in the class path. " +
                        "Make sure you've declared the $marketingName dependency."
                )
                AdapterDisabledReason.SDK_NOT_INTEGRATED
            }

    override fun getActivities(): List<String> = listOf("com.my.target.common.MyTargetActivity")

    override fun hasTestMode(): Boolean = true

    override fun getAllAdTypeCapabilities(): EnumSet<Constants.AdType> =
            EnumSet.of(
                Constants.AdType.INTERSTITIAL,
                Constants.AdType.BANNER,
                Constants.AdType.REWARDED
            )

    /**
     * Banner is left out because loadBanner answers every programmatic fetch with NO_FILL.
     */
    override fun getAllProgrammaticAdTypeCapabilities(): EnumSet<Constants.AdType> =
            EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED)

    override fun getNetwork(): Network = Network.MYTARGET

    override fun getIconResource(): Int = R.drawable.fb_ic_network_mytarget

    override fun getInstanceNameResource(): Int = R.string.fb_ts_network_instance_slot_id

    override fun getPermissions(): List<String> =
            listOf(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET)

    /**
     * Reads the VERSION field of the SDK's version class through Utils, falling back to "N/A".
     */
    override fun getMarketingVersion(): String =
            Utils.getValueWithoutInlining("com.my.target.common.MyTargetVersion", "VERSION", "N/A")

    /**
     * Runs on the background executor and always yields a string: the "instance_id" entry of the
     * SDK's collected device info, or "" when there is no application context, no info map or no
     * such entry.
     */
    private fun fetchInstanceId(): Future<String> =
            executorService.submit<String> {
                contextReference.applicationContext?.let { applicationContext ->
                    val instanceId = MyTargetUtils.collectInfo(applicationContext)?.get("instance_id")

                    return@submit instanceId ?: ""
                }

                return@submit ""
            }

    /**
     * Returns the instance id together with whether it is registered as a test device; a blank id
     * always reports false.
     */
    override fun getTestModeInfo(): Pair<String, Boolean> {
        // The id is read only after the lookup has finished, so this never blocks; a pending,
        // failing or never-started lookup gives "".
        val instanceId = instanceIdFuture?.let { future ->
            if (future.isDone) {
                try {
                    // 'get' will return immediately if the Future is done.
                    future.get()
                } catch (ex: Exception) {
                    Logger.debug("Error getting the result - $ex")
                    ""
                }
            } else ""
        } ?: ""

        // In case the instance id is blank or the particular device has never been enabled
        // as test device
        val isTestDevice = instanceId.isNotBlank() &&
                testDevices.contains(instanceId) &&
                instanceId.isNotBlank()

        return Pair(instanceId, isTestDevice)
    }

    @Throws(AdapterException::class)
    override fun onInit() {
        // The value is comma separated and blank entries are dropped without trimming, e.g. "a,
        // ,b" gives {"a", "b"} but "a, b" gives {"a", " b"}.
        getConfiguration().getValue("test_device_ids")?.let { testDeviceIds ->
            testDeviceIds.split(",").filter { it.isNotBlank() }.forEach { testDevices.add(it) }
        }

        // Started here so the id is normally ready by the time test mode is queried or toggled.
        instanceIdFuture = fetchInstanceId()

        // The SDK is told the user is age restricted when either the advertising id is disabled or
        // the user is flagged as a child; the flag is cleared only when both are false.
        val shouldSetCoppaTag = isAdvertisingIdDisabled || UserInfo.isChild()
        Logger.debug("MyTargetAdapter - setting COPPA flag with the value of $shouldSetCoppaTag")
        MyTargetPrivacy.setUserAgeRestricted(shouldSetCoppaTag)
    }

    override fun onStart() = Unit

    override fun performNetworkFetch(
        fetchOptions: FetchOptions
    ): SettableFuture<DisplayableFetchResult> =

            SettableFuture.create<DisplayableFetchResult>().apply {
                // The future is returned at once; the guard failures below set it synchronously,
                // while successful paths complete it later from SDK listener callbacks.
                val adType = fetchOptions.adType

                // Without an application context nothing can be loaded, so the fetch fails as an
                // internal error.
                val applicationContext = contextReference.applicationContext
                if (applicationContext == null) {
                    set(
                        DisplayableFetchResult(
                            FetchFailure(
                                RequestFailure.INTERNAL,
                                "Something is wrong with FairBid"
                            )
                        )
                    )
                } else {

                    // The instance id must parse as an Int: "12345" becomes slot 12345, while
                    // "abc" or "" yields null and a configuration error.
                    val slotId = fetchOptions.networkInstanceId.toIntOrNull()
                    if (slotId == null) {
                        set(
                            DisplayableFetchResult(
                                FetchFailure(
                                    RequestFailure.CONFIGURATION_ERROR,
                                    "Slot Id not found."
                                )
                            )
                        )
                    } else {

                        // Each supported type is loaded on the UI-thread executor, and any other
                        // ad type fails at once with UNKNOWN.
                        when (adType) {
                            Constants.AdType.BANNER -> uiThreadExecutorService.execute {
                                loadBanner(
                                    slotId,
                                    applicationContext,
                                    this@MyTargetAdapter,
                                    fetchOptions,
                                    this
                                )
                            }
                            Constants.AdType.INTERSTITIAL -> uiThreadExecutorService.execute {
                                loadInterstitial(
                                    slotId,
                                    applicationContext,
                                    fetchOptions,
                                    this
                                )
                            }
                            Constants.AdType.REWARDED -> uiThreadExecutorService.execute {
                                loadRewarded(
                                    slotId,
                                    applicationContext,
                                    fetchOptions,
                                    this
                                )
                            }
                            else -> set(
                                DisplayableFetchResult(
                                    FetchFailure(
                                        RequestFailure.UNKNOWN,
                                        "Unknown ad type - $adType"
                                    )
                                )
                            )
                        }
                    }
                }
            }

    /**
     * Returns null when no application context is available; otherwise the session carries the
     * network name, an empty second field and the SDK's bidder token for that context.
     */
    override fun getProgrammaticSessionInfo(
        network: NetworkModel,
        mediationRequest: MediationRequest
    ): ProgrammaticSessionInfo? =
            contextReference.applicationContext?.let {
                ProgrammaticSessionInfo(
                    network.name,
                    "",
                    MyTargetManager.getBidderToken(it)
                )
            }

    /**
     * The load helpers take everything as parameters, so the only adapter state they touch is the
     * screen utilities passed to loadBanner.
     */
    companion object {
        private fun loadRewarded(
            slotId: Int,
            applicationContext: Context,
            fetchOptions: FetchOptions,
            settableFuture: SettableFuture<DisplayableFetchResult>
        ) {
            // Each fetch builds a new cached ad with its own AdDisplay, and the listener gets both
            // that ad and the future so it can set the fetch result.
            MyTargetCachedRewardedAd(
                slotId, applicationContext, AdDisplay.newBuilder().build()
            ).apply {
                // With a programmatic ad the markup from the bid is loaded; without one a regular
                // waterfall load runs. The listener is set before loading in both paths so no
                // callback is missed.
                fetchOptions.pmnAd?.let { pmnAd ->
                    Logger.debug(
                        "MyTargetCachedRewardedAd - loadPmn() called. " +
                            "PMN = $pmnAd"
                    )

                    val rewardedAd = this.rewardedAd
                    rewardedAd.listener = MyTargetRewardedAdListener(this, settableFuture)
                    rewardedAd.loadFromBid(pmnAd.markup)
                } ?: run {
                    Logger.debug("MyTargetCachedRewardedAd - load() called")

                    val rewardedAd = this.rewardedAd
                    rewardedAd.listener = MyTargetRewardedAdListener(this, settableFuture)
                    rewardedAd.load()
                }
            }
        }

        private fun loadBanner(
            slotId: Int,
            applicationContext: Context,
            adapter: MyTargetAdapter,
            fetchOptions: FetchOptions,
            settableFuture: SettableFuture<DisplayableFetchResult>
        ) {
            MyTargetCachedBannerAd(
                slotId,
                applicationContext,
                adapter.screenUtils,
                AdDisplay.newBuilder().build()
            ).apply {
                // Programmatic banners are not supported, so a programmatic fetch is answered with
                // NO_FILL and the banner that was created is never loaded.
                fetchOptions.pmnAd?.let { pmnAd ->
                    Logger.debug(
                        "MyTargetCachedBannerAd - loadPmn() called. " +
                            "PMN = $pmnAd"
                    )

                    settableFuture.set(
                        DisplayableFetchResult(
                            FetchFailure(
                                RequestFailure.NO_FILL,
                                "MyTargetCachedBannerAd - MyTarget does not have programmatic banners."
                            )
                        )
                    )
                } ?: run {
                    Logger.debug("MyTargetCachedBannerAd - load() called")

                    // As with the other formats, the listener is set before load so its callbacks
                    // can complete the future.
                    this.bannerView.value.setListener(
                        MyTargetBannerListener(
                            this,
                            settableFuture
                        )
                    )
                    this.bannerView.value.load()
                }
            }
        }

        private fun loadInterstitial(
            slotId: Int,
            applicationContext: Context,
            fetchOptions: FetchOptions,
            settableFuture: SettableFuture<DisplayableFetchResult>
        ) {
            // Each interstitial fetch likewise gets a fresh cached ad and AdDisplay, and its
            // listener completes the future.
            MyTargetCachedInterstitialAd(
                slotId, applicationContext, AdDisplay.newBuilder().build()
            ).apply {
                // Same split as rewarded: the bid markup is loaded when a programmatic ad is
                // present, otherwise a plain load; the listener is attached first.
                fetchOptions.pmnAd?.let { pmnAd ->
                    Logger.debug(
                        "MyTargetCachedInterstitialAd - loadPmn() called. " +
                            "PMN = $pmnAd"
                    )

                    val interstitialAd = this.interstitialAd
                    interstitialAd.listener = MyTargetInterstitialListener(this, settableFuture)
                    interstitialAd.loadFromBid(pmnAd.markup)
                } ?: run {
                    Logger.debug("MyTargetCachedInterstitialAd - load() called")

                    val interstitialAd = this.interstitialAd
                    interstitialAd.listener = MyTargetInterstitialListener(this, settableFuture)
                    interstitialAd.load()
                }
            }
        }
    }

    /**
     * Only 1 and 0 change consent, to true and false; any other status, such as -1, leaves the
     * SDK's consent as it was.
     */
    override fun setGdprConsent(consentStatus: Int) {
        when (consentStatus) {
            1 -> MyTargetPrivacy.setUserConsent(true)
            0 -> MyTargetPrivacy.setUserConsent(false)
            else -> Unit
        }
    }

    override fun cpraOptOut(shouldOptOut: Boolean) {
        // The base class is told first, then the same accepted value goes to both the CCPA and IAB
        // consent setters.
        super.cpraOptOut(shouldOptOut)

        // Opting out means tracking is not accepted: shouldOptOut = true sends false to both
        // setters.
        val adTrackingAccepted = shouldOptOut.not()
        MyTargetPrivacy.setCcpaUserConsent(adTrackingAccepted)
        MyTargetPrivacy.setIabUserConsent(adTrackingAccepted)
    }

    override fun setTestMode(testModeEnabled: Boolean) {
        // Uses the same non-blocking read as getTestModeInfo, so enabling test mode before the
        // lookup finishes falls into the disabling branch.
        val instanceId = instanceIdFuture?.let { future ->
            if (future.isDone) {
                try {
                    // 'get' will return immediately if the Future is done.
                    future.get()
                } catch (ex: Exception) {
                    Logger.debug("Error getting the result - $ex")
                    ""
                }
            } else ""
        } ?: ""

        // Enabling needs a known id: the device is added to the set and SDK debug mode is turned
        // on.
        if (testModeEnabled && instanceId.isNotBlank()) {
            testDevices.add(instanceId)
            MyTargetManager.setDebugMode(true)
        } else {
            // Every other case removes the id, which does nothing for "" because blank entries
            // never enter the set, and turns debug mode off.
            testDevices.remove(instanceId)
            MyTargetManager.setDebugMode(false)
        }

        // The current SDK config is copied and only its test device list is replaced, so
        // configured ids stay registered even when test mode is turned off for this device.
        MyTargetManager.setSdkConfig(
            MyTargetConfig.Builder()
                .from(MyTargetManager.getSdkConfig())
                .withTestDevices(*testDevices.toTypedArray())
                .build()
        )
    }

    /**
     * Muting on start has no effect for this network.
     */
    override fun muteAdsOnStart(shouldMute: Boolean) = Unit
}
