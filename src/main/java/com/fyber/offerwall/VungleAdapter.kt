/*
 * Connects the mediation layer to the Vungle SDK. onInit checks the SDK version and the configured
 * app ID, and it registers a listener for foreground activity changes. onStart then starts the SDK
 * asynchronously and completes adapterStarted from the init callback. GDPR and CPRA signals that
 * arrive before start are kept in fields and replayed in that callback. performNetworkFetch builds
 * a cached ad object for each ad type, which loads a programmatic or regular ad and settles the
 * returned future. The activity captured by the listener is later used to schedule screenshots
 * when a fullscreen ad is clicked.
 */
package com.fyber.offerwall

import android.app.Activity
import android.text.TextUtils
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.vungle.VungleInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.FetchConstraintsWhileOnScreen
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.user.UserInfo
import com.vungle.warren.AdConfig
import com.vungle.warren.BannerAdConfig
import com.vungle.warren.InitCallback
import com.vungle.warren.Plugin
import com.vungle.warren.Vungle
import com.vungle.warren.VungleApiClient
import com.vungle.warren.VungleSettings
import com.vungle.warren.error.VungleException
import java.lang.ref.SoftReference
import java.util.EnumSet

public class VungleAdapter(private val apiWrapper: VungleApiWrapper = VungleApiWrapper()) : NetworkAdapter(), ProgrammaticNetworkAdapter {
    private lateinit var appId: String
    /**
     * A value of -1 means no GDPR status has been received yet. setGdprConsent stores its value
     * here while the adapter is not initialised, and the init success callback passes it back
     * through setGdprConsent.
     */
    private var gdprConsent = -1
    /**
     * Stays null unless cpraOptOut is called before start; the init success callback replays it
     * only when it is non-null.
     */
    private var pendingCpraOptOut: Boolean? = null
    /**
     * Assigned only in the init success callback, which is why muteAdsOnStart checks isInitialized
     * on it before use.
     */
    private lateinit var globalConfig: AdConfig
    /**
     * Held softly so the tracked activity is not kept from collection; it can be null or cleared,
     * and fullscreenAdClickedAction checks for that.
     */
    private var currentActivityRef: SoftReference<Activity>? = null

    override fun getNetwork() = Network.VUNGLE

    override fun getMarketingVersion() = VungleHelper.MARKETING_VERSION

    override fun getMinimumSupportedVersion(): String {
        return "6.12.1"
    }

    /**
     * Start completion is signalled later through adapterStarted from the SDK init callback, not
     * when onStart returns.
     */
    override fun isAdapterStartAsync() = true

    override fun getPermissions() = VungleHelper.PERMISSIONS

    override fun getActivities() = VungleHelper.ACTIVITIES

    override fun getInstanceNameResource() = R.string.fb_ts_network_instance_placement_reference_id

    override fun getIconResource() = R.drawable.fb_ic_network_liftoff_monetize

    override fun getInterceptor() = VungleInterceptor.INSTANCE

    override fun onInit() {
        try {
            // Reads VERSION_CODE by class and field name, passing "0" as the fallback value. For
            // example, "60400" passes the check, while "60200" throws SDK_NOT_FOUND.
            val versionCode =
                Utils.getValueWithoutInlining("com.vungle.warren.BuildConfig", "VERSION_CODE", "0")

            if (Integer.parseInt(versionCode) < 60324) {
                val errorMessage = "Vungle version too low."
                Logger.error("LiftOffMonetizeAdapter - versions 4.x and 5.x not supported, please update to version 6.3.24+")
                throw AdapterException(AdapterErrorCode.SDK_NOT_FOUND, errorMessage)
            }

        } catch (e: NumberFormatException) {
            Logger.debug("LiftOffMonetizeAdapter - checkVersionCode error: ", e.localizedMessage)
            val errorMessage = "Vungle version doesn't exist!"
            throw AdapterException(AdapterErrorCode.SDK_NOT_FOUND, errorMessage)
        }

        // A null or empty app ID stops init with NOT_CONFIGURED. After the check, the smart cast
        // allows assignment to the lateinit appId that onStart and getProgrammaticSessionInfo
        // read.
        val appIdValue: String? = configuration.getValue(APP_ID_KEY)
        if (appIdValue.isNullOrEmpty()) {
            throw AdapterException(AdapterErrorCode.NOT_CONFIGURED, "Vungle App ID not present.")
        }

        appId = appIdValue

        // Raises the Android log level of the SDK's tags only while this SDK's own logger is
        // enabled.
        if (Logger.isEnabled()) {
            System.setProperty("log.tag.Vungle", "VERBOSE")
            System.setProperty("log.tag.VungleDevice", "VERBOSE")
            System.setProperty("log.tag.VungleDebug", "VERBOSE")
        }

        Plugin.addWrapperInfo(VungleApiClient.WrapperFramework.fyber, "3.41.2")

        // Every foreground change goes through trackCurrentActivity, which keeps only activities
        // listed in VungleHelper.ACTIVITIES.
        contextReference.addOnForegroundActivityChangedListener { ref, activity ->
            trackCurrentActivity(this, ref, activity)
        }
    }

    override fun onStart() {
        val settings = VungleSettings.Builder()
            .setAndroidIdOptOut(isAdvertisingIdDisabled)
            .build()

        // The COPPA flag is set on every start, before Vungle.init is called.
        val isChild = UserInfo.isChild()
        Logger.debug("VungleAdapter - setting COPPA flag with the value of $isChild")
        Vungle.updateUserCoppaStatus(isChild)

        val context = contextReference.applicationContext

        Vungle.init(appId, context, object : InitCallback {
            override fun onError(throwable: VungleException) {
                Logger.error("LiftOffMonetizeAdapter - onError()", throwable)
                // A failed init completes adapterStarted exceptionally and never builds
                // globalConfig.
                adapterStarted.setException(throwable)
            }

            override fun onSuccess() {
                Logger.debug("LiftOffMonetizeAdapter - onSuccess()")
                // Replays the consent stored while the adapter was uninitialised. An untouched -1
                // matches no branch in setGdprConsent, so nothing is sent.
                setGdprConsent(gdprConsent)
                pendingCpraOptOut?.let (::cpraOptOut)

                // Config shared by interstitial and rewarded fetches. It starts unmuted, and
                // muteAdsOnStart can change it afterwards.
                globalConfig = AdConfig().apply {
                    setMuted(false)
                    setAdOrientation(2)
                }
                // Completed last, so the consent replay and globalConfig are already in place when
                // start is reported as done.
                adapterStarted.set(true)
            }

            override fun onAutoCacheAdAvailable(placementId: String) = Unit

        }, settings)
    }

    override fun muteAdsOnStart(mute: Boolean) {
        // Before start the mute request is dropped, because there is no config to change yet.
        if (::globalConfig.isInitialized) {
            globalConfig.setMuted(mute)
        }
    }

    override fun setGdprConsent(status: Int) {
        Logger.debug("LiftOffMonetizeAdapter - setGdprConsent() - $status")
        if (!isInitialized) {
            Logger.debug("LiftOffMonetizeAdapter - setGdprConsent() - $marketingName : ($canonicalName) does not support setting the GDPR consent before starting. Keeping it for after start...")
            gdprConsent = status
            return
        }

        // Only 0 and 1 map to an SDK consent call; any other status, such as the initial -1, sends
        // nothing.
        when (status) {
            0 -> Vungle.updateConsentStatus(Vungle.Consent.OPTED_OUT, "1.0.0")
            1 -> Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0")
        }
    }

    override fun cpraOptOut(cpraOptedOut: Boolean) {
        Logger.debug("LiftOffMonetizeAdapter - cpraOptOut() - $cpraOptedOut")
        val consent = when (cpraOptedOut) {
            true -> Vungle.Consent.OPTED_OUT
            false -> Vungle.Consent.OPTED_IN
        }

        // Before start only the latest value is kept, overwriting any earlier one, and the consent
        // computed above goes unused.
        if (!isInitialized) {
            Logger.debug("LiftOffMonetizeAdapter - cpraOptOut() - $marketingName : ($canonicalName) does not support setting the CPRA consent before starting. Keeping it for after start...")
            pendingCpraOptOut = cpraOptedOut
            return
        }

        Vungle.updateCCPAStatus(consent)
    }

    /**
     * Programmatic support depends only on the request's ad type; instanceId is not consulted.
     */
    override fun supportsProgrammatic(instanceId: String?, request: MediationRequest) =
        allProgrammaticAdTypeCapabilities.contains(request.adType)

    override fun getProgrammaticSessionInfo(
        network: NetworkModel,
        mediationRequest: MediationRequest
    ): ProgrammaticSessionInfo {
        // A bid token is fetched on each call and paired with the network name and the app ID set
        // in onInit.
        val bidToken = Vungle.getAvailableBidTokens(contextReference.applicationContext)
        return ProgrammaticSessionInfo(network.name, appId, bidToken)
    }

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        // Always returns this future. A missing placement, a missing context or an unsupported
        // type sets a failure at once; otherwise the cached ad objects settle it later.
        val displayableFetchResult = SettableFuture.create<DisplayableFetchResult>()

        val adType = fetchOptions.adType
        val placementReferenceId = fetchOptions.networkInstanceId
        // Covers both a null and an empty placement ID.
        if (TextUtils.isEmpty(placementReferenceId)) {
            displayableFetchResult.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "No placement found."
                    )
                )
            )
            return displayableFetchResult
        }

        val context = contextReference.applicationContext
        if (context == null) {
            displayableFetchResult.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "No Activity"
                    )
                )
            )
            return displayableFetchResult
        }

        when (adType) {
            Constants.AdType.BANNER -> {
                // Tablets get the leaderboard size and other devices get the standard banner.
                val adSize = when (screenUtils.isTablet) {
                    true -> AdConfig.AdSize.BANNER_LEADERBOARD
                    false -> AdConfig.AdSize.BANNER
                }
                val config = BannerAdConfig(adSize)
                // The banner object receives the UI executor itself, and its load is called
                // directly on the current thread, unlike the fullscreen types.
                val cachedBannerAd = VungleCachedBannerAd(
                    placementReferenceId,
                    config,
                    uiThreadExecutorService,
                    AdDisplay.newBuilder().build()
                )

                // A pmnAd marks a programmatic fetch and goes to loadPmn; without one, the regular
                // load is used.
                val pmnAd = fetchOptions.pmnAd
                pmnAd?.let {
                    cachedBannerAd.loadPmn(it, displayableFetchResult)
                } ?: cachedBannerAd.load(displayableFetchResult)
            }
            Constants.AdType.INTERSTITIAL -> {
                // Interstitial and rewarded ads receive the globalConfig object built in the init
                // success callback.
                val config = globalConfig

                val cachedInterstitialAd = VungleCachedInterstitialAd(
                    placementReferenceId,
                    config,
                    VungleInterceptor.INSTANCE,
                    AdDisplay.newBuilder().build()
                )

                // The load is posted to the UI thread executor, and this method does not wait for
                // it before returning the future.
                uiThreadExecutorService.submit {
                    val pmnAd = fetchOptions.pmnAd
                    pmnAd?.let {
                        cachedInterstitialAd.loadPmn(it, displayableFetchResult)
                    } ?: cachedInterstitialAd.load(displayableFetchResult)
                }
            }
            Constants.AdType.REWARDED -> {
                val config = globalConfig

                val cachedRewardedVideoAd = VungleCachedRewardedVideoAd(
                    placementReferenceId,
                    config,
                    VungleInterceptor.INSTANCE,
                    AdDisplay.newBuilder().build()
                )

                uiThreadExecutorService.submit {
                    val pmnAd = fetchOptions.pmnAd
                    pmnAd?.let {
                        cachedRewardedVideoAd.loadPmn(it, displayableFetchResult)
                    } ?: cachedRewardedVideoAd.load(displayableFetchResult)
                }
            }
            else -> {
                // Any ad type other than banner, interstitial or rewarded fails immediately with
                // UNKNOWN.
                displayableFetchResult.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.UNKNOWN,
                            "Unknown ad type - $adType"
                        )
                    )
                )
            }
        }

        return displayableFetchResult
    }

    override fun programmaticFetchConstraintsWhileShowing() = FetchConstraintsWhileOnScreen.BANNER_INSTANCE

    override fun areCredentialsAvailable(): Boolean {
        // Credentials count as available when the app_id entry in the configuration is not empty.
        return !isConfigEmpty(APP_ID_KEY)
    }

    override fun getCredentialsInfo() = listOf("App ID: ${configuration.getValue(APP_ID_KEY)}")

    override fun isOnBoard(): Boolean {
        // The adapter counts as on board when the Vungle SDK's main class can be found at runtime.
        return Utils.classExists("com.vungle.warren.Vungle")
    }

    override fun getAllProgrammaticAdTypeCapabilities(): EnumSet<Constants.AdType> {
        return EnumSet.of(
            Constants.AdType.INTERSTITIAL,
            Constants.AdType.REWARDED,
            Constants.AdType.BANNER
        )
    }

    override fun getAllAdTypeCapabilities() = VungleHelper.AD_TYPE_CAPABILITIES

    /**
     * The checks run in a fixed order: the screenshot policy for this network and ad type comes
     * first, then the tracked activity and the test-suite flag, and only then is a screenshot
     * scheduled.
     */
    override fun fullscreenAdClickedAction(adType: Constants.AdType, placementShow: ShowRequest) {
        val activity = currentActivityRef?.get()
        val screenshotsConfig = adTransparencyConfiguration.screenshots
        val screenshotsPolicy = adTransparencyConfiguration.screenshots.policyFor(network, adType)
        val screenshotTypePolicies = adTransparencyConfiguration.screenshots.adTypePolicies

        if (!screenshotsPolicy.enabled) {
            return
        }

        // Requests from the test suite never get a screenshot, and neither does a click when no
        // listed activity has been tracked or its reference was cleared.
        if (activity == null || (placementShow.placementRequestResult.getMediationRequest().isTestSuiteRequest)) {
            Logger.warn("LiftOffMonetizeAdapter [Snoopy] - unable to take a pic, at least one of these is null: activity = $activity; placementShow = $placementShow")
            return
        }

        // The screenshot size comes from the per-type policy, and the delay comes from the policy
        // already checked above.
        adImageReporter.scheduleActivityScreenshot(
            activity,
            this,
            adType,
            screenshotsConfig.defaultFormat,
            screenshotsConfig.defaultQuality,
            when (adType) {
                Constants.AdType.INTERSTITIAL -> screenshotTypePolicies.interstitial
                Constants.AdType.REWARDED -> screenshotTypePolicies.rewarded
                Constants.AdType.BANNER -> screenshotTypePolicies.banner
                else -> throw IllegalArgumentException("The ad type should be concrete here.")
            }.size,
            placementShow,
            screenshotsPolicy.delayMillis
        )
    }

    private companion object {
        /**
         * The configuration key for the app ID, read in onInit, areCredentialsAvailable and
         * getCredentialsInfo.
         */
        private const val APP_ID_KEY = "app_id"

        // Remembers the latest Vungle activity so a screenshot can be taken on ad click
        private fun trackCurrentActivity(
            adapter: VungleAdapter,
            ref: ContextReference,
            activity: Activity?
        ) {
            // Matching uses localClassName, the class name relative to the app package. A null or
            // unlisted activity leaves the previously tracked reference unchanged.
            if (activity != null && VungleHelper.ACTIVITIES.contains(activity.localClassName)) {
                Logger.warn("NetworkAdapter [Snoopy] - setting most current activity: $activity")
                adapter.currentActivityRef = SoftReference(activity)
            }
        }
    }
}
