/*
 * Connects the mediation layer to the AppLovin SDK. onInit reads sdk_key into sdkToken, and
 * onStart sets the age-restriction flag and stores one SDK instance in the companion.
 * performNetworkFetch uses that instance to build rewarded, interstitial or banner ad objects, and
 * hands each one the future it returns. Test mode, consent and do-not-sell calls go through
 * AppLovinSdkHelper with the application context, and are skipped or logged when that context is
 * null. The companion's sdkInstance is shared by every adapter object, so a fetch before any
 * successful start fails at once.
 */
package com.fyber.offerwall

import android.app.Activity
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.applovin.AppLovinInterceptor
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
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.user.UserInfo
import java.util.EnumSet

internal class AppLovinAdapter : NetworkAdapter() {

    /**
     * Set by onStart after it stores the SDK instance, and by the first setTestMode call that
     * finds a GAID. setTestMode records initialTestMode only while this is still false, so if
     * onStart ran first, initialTestMode stays false.
     */
    private var started = false
    /**
     * Holds the test mode value captured by the first setTestMode call made while started was
     * false. getTestModeInfo compares it with testMode to decide whether a restart note is needed.
     */
    private var initialTestMode: Boolean = false
    private var testMode: Boolean = false
    private lateinit var sdkToken: String
    private val sdkHelper = AppLovinSdkHelper()

    override fun getActivities(): List<String> =
        listOf(
            "com.applovin.adview.AppLovinFullscreenActivity",
            "com.applovin.sdk.AppLovinWebViewActivity"
        )

    override fun getPermissions(): List<String> =
        listOf(
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.INTERNET"
        )

    override fun getMinimumSupportedVersion(): String =
        "11.5.0"

    override fun getNetwork(): Network =
        Network.APPLOVIN

    override fun onInit() {
        // A missing or empty sdk_key throws AdapterException with NOT_CONFIGURED and leaves the
        // lateinit sdkToken unset. onStart and setTestMode both read sdkToken, so this must
        // succeed before they run.
        sdkToken = configuration.getValue("sdk_key")
            ?.takeIf { it.isNotEmpty() }
            ?: throw AdapterException(
                AdapterErrorCode.NOT_CONFIGURED,
                "Applovin applovinSdk key is missing. Applovin applovinSdk will not start."
            )
    }

    override fun onStart() {
        val context = contextReference.applicationContext
        // Without an application context, the start is reported as failed through adapterStarted
        // and the stored SDK instance is not touched.
        if (context == null) {
            adapterStarted.set(false)
        } else {
            // The child-directed flag is true when the advertising ID is disabled or the user is
            // flagged as a child. It is passed to AppLovin before the SDK instance is fetched.
            val isChildDirected = isAdvertisingIdDisabled || UserInfo.isChild()
            Logger.debug("AppLovinAdapter - setting COPPA flag with the value of $isChildDirected")
            AppLovinPrivacySettings.setIsAgeRestrictedUser(isChildDirected, context)

            // The instance goes into the companion field, so all adapter objects share it. Verbose
            // logging follows the Logger's enabled state.
            sdkInstance = sdkHelper.getInstance(sdkToken, context).apply {
                settings.setVerboseLogging(Logger.isEnabled())
            }.also { started = true }
        }
    }

    override fun areCredentialsAvailable(): Boolean =
        !isConfigEmpty("sdk_key")

    override fun hasTestMode(): Boolean = true

    override fun setTestMode(testMode: Boolean) {
        val context = contextReference.applicationContext
        if (context == null) {
            Logger.error("AppLovinAdapter - Test mode cannot change, context not found!")
            return
        }
        this.testMode = testMode
        // Without a GAID, nothing changes in the SDK and started and initialTestMode are left
        // alone. testMode has already been updated above, so getTestModeInfo still reports the new
        // value.
        val gaid = idUtils.getAdvertisingIdInfo(0L)?.id
        if (gaid != null) {
            // Enabling registers only this device's GAID as a test device and disabling passes an
            // empty list. Verbose logging is switched along with it.
            val list = if (testMode) listOf(gaid) else emptyList()
            val appLovinSdk = sdkHelper.getInstance(sdkToken, context)
            appLovinSdk.settings.setVerboseLogging(testMode)
            sdkHelper.setTestDeviceAdvertisingIds(appLovinSdk, list)
            // The first test mode value is the one the SDK runs with until the app restarts
            if (!started) {
                initialTestMode = this.testMode
                started = true
            }
        }
    }

    override fun getTestModeInfo(): Pair<String, Boolean> {
        val gaid = idUtils.getAdvertisingIdInfo(0L)?.id

        // Example: with a GAID, initialTestMode false and testMode true give the GAID line plus a
        // note that the app must be restarted to enable test mode. With no GAID, only the fallback
        // message is returned, but the pair still carries the current testMode.
        val applicationSetting = gaid?.let {
            var currentTestModeInfo = "google Ad Id: $it"
            if (initialTestMode != testMode) {
                currentTestModeInfo += " \n" +
                    "In order to ${if (testMode) "enable" else "disable"} test mode, " +
                    "the app must be restarted."
            }
            currentTestModeInfo
        } ?: "Gaid is not available yet or is not accessible on this device, test mode will not work"

        return applicationSetting to testMode
    }

    override fun getInterceptor(): AbstractInterceptor = AppLovinInterceptor

    override fun muteAdsOnStart(muted: Boolean) {
        // Does nothing until onStart has stored an SDK instance.
        sdkInstance?.settings?.isMuted = muted
    }

    override fun isOnBoard(): Boolean = Utils.classExists("com.applovin.sdk.AppLovinSdk")

    override fun getMarketingVersion(): String = MARKETING_VERSION

    override fun getAllAdTypeCapabilities(): EnumSet<Constants.AdType> =
        EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED, Constants.AdType.BANNER)

    override fun setGdprConsent(gdprConsent: Int) {
        Logger.debug("AppLovin applovinSdk v${getMarketingVersion()} called with gdprConsent = $gdprConsent")
        contextReference.applicationContext?.let {
            // Only 0 and 1 are forwarded. Any other value, such as -1, leaves AppLovin's consent
            // setting untouched.
            when (gdprConsent) {
                0 -> sdkHelper.setHasUserConsent(false, it)
                1 -> sdkHelper.setHasUserConsent(true, it)
                else -> {}
            }
        } ?: Logger.warn("There was no `context`, not calling AppLovin for gdpr consent = $gdprConsent")
    }

    override fun cpraOptOut(cpraOptOut: Boolean) {
        Logger.debug("AppLovin applovinSdk v${getMarketingVersion()} called with cpraOptOut = $cpraOptOut")
        contextReference.applicationContext?.let {
            sdkHelper.setDoNotSell(cpraOptOut, it)
        } ?: Logger.warn("There was no `context`, not calling AppLovin for cpraOptOut = $cpraOptOut")
    }

    override fun getCredentialsInfo(): List<String> =
        listOf("SDK key: ${getConfiguration().getValue("sdk_key")}")

    override fun getInstanceNameResource(): Int = R.string.fb_ts_network_instance_zone_id

    override fun getIconResource(): Int = R.drawable.fb_ic_network_applovin

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val fetchResult = SettableFuture.create<DisplayableFetchResult>()
        // The future is returned at once. Every failure path sets it before returning, while the
        // success paths pass it to an ad object.
        sdkInstance?.let { appLovinSdk ->
            val instanceId = fetchOptions.networkInstanceId
            if (instanceId.isEmpty()) {
                fetchResult.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.CONFIGURATION_ERROR,
                            "No instanceId found."
                        )
                    )
                )
            } else {
                when (fetchOptions.adType) {
                    // Rewarded ads start loading through preload on the new object, whereas
                    // interstitials call loadNextAdForZoneId directly with the object's own
                    // listener.
                    Constants.AdType.REWARDED -> AppLovinCachedRewardedAd(
                        instanceId,
                        contextReference.applicationContext,
                        appLovinSdk,
                        fetchResult,
                        AppLovinInterceptor,
                        AdDisplay.newBuilder().build()
                    ).also { ad ->
                        ad.preload()
                    }
                    Constants.AdType.INTERSTITIAL -> AppLovinCachedAd(
                        instanceId,
                        contextReference.applicationContext,
                        appLovinSdk,
                        fetchResult,
                        AppLovinInterceptor,
                        AdDisplay.newBuilder().build()
                    ).also { ad ->
                        ad.applovinSdk.adService.loadNextAdForZoneId(ad.instanceId, ad.listener)
                    }
                    Constants.AdType.BANNER -> {
                        // A banner needs an activity. When none is in the foreground, the load
                        // waits for the next activity reported to the activity listeners.
                        contextReference.foregroundActivity?.also {
                            loadBanner(it, fetchResult, instanceId, appLovinSdk)
                        } ?: run {
                            Logger.warn("The foreground activity was null. Waiting for a new resumed activity to create the AppLovin banner.")
                            val pendingLoadListener =
                                object : ContextReference.ActivityListener {
                                    override fun onActivityAvailable(contextReference: ContextReference, activity: Activity?) {
                                        // Null activities are ignored and the listener stays
                                        // registered. On the first real activity, it removes
                                        // itself before loading, so this listener loads the banner
                                        // only once.
                                        activity ?: return
                                        contextReference.activityListeners.remove(this)
                                        loadBanner(activity, fetchResult, instanceId, appLovinSdk)
                                    }
                                }
                            contextReference.activityListeners.add(pendingLoadListener)
                        }
                    }
                    else -> fetchResult.set(
                        DisplayableFetchResult(
                            FetchFailure(
                                RequestFailure.INTERNAL,
                                "Unsupported Creative Type"
                            )
                        )
                    )
                }
            }
        } ?: run {
            // Reached when sdkInstance is still null, meaning no onStart call has stored an
            // instance.
            val message = "Applovin SDK wasn't started yet"
            fetchResult.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.INTERNAL,
                        message
                    )
                )
            )
        }
        return fetchResult
    }

    /**
     * Builds the banner with the adapter's screen utilities, its UI-thread executor and a fresh
     * AdDisplay, then starts its load. It is called both directly and from the deferred activity
     * listener.
     */
    fun loadBanner(activity: Activity, fetchResult: SettableFuture<DisplayableFetchResult>, instanceId: String, appLovinSdk: AppLovinSdk) {
        AppLovinBannerAd(
            instanceId = instanceId,
            activity = activity,
            screenUtils = screenUtils,
            appLovinSdk = appLovinSdk,
            fetchFuture = fetchResult,
            uiExecutor = uiThreadExecutorService,
            adDisplay = AdDisplay.newBuilder().build(),
            bannerAdFactory = AppLovinBannerAd.DefaultBannerAdFactory()
        ).loadBanner()
    }

    /**
     * Maps AppLovin error codes to a [RequestFailure].
     */
    object RequestFailureMapper {
        /**
         * Example: -500 and -1001 both give TIMEOUT and 204 gives NO_FILL. An unlisted code such
         * as -2 falls through to UNKNOWN, the same result as -1.
         */
        fun toRequestFailure(errorCode: Int): RequestFailure =
            when (errorCode) {
                -1009 -> {
                    RequestFailure.NETWORK_ERROR
                }
                -1001, -500 -> {
                    RequestFailure.TIMEOUT
                }
                -400 -> {
                    RequestFailure.REMOTE_ERROR
                }
                -300, 204 -> {
                    RequestFailure.NO_FILL
                }
                -6 -> {
                    RequestFailure.CONFIGURATION_ERROR
                }
                -1 -> {
                    RequestFailure.UNKNOWN
                }
                else -> RequestFailure.UNKNOWN
            }
    }

    companion object {

        /**
         * Global SDK instance.
         */
        private var sdkInstance: AppLovinSdk? = null

        /**
         * Read by class and field name through Utils.getValueWithoutInlining, with "0" given as
         * the default.
         */
        private val MARKETING_VERSION: String = Utils.getValueWithoutInlining(
            "com.applovin.sdk.AppLovinSdk", "VERSION", "0"
        )
    }
}
