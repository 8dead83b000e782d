/*
 * Integrates the Pangle SDK as a mediation network for rewarded, interstitial and banner ads, both
 * plain and programmatic. onInit reads the app id from configuration and rejects an absent one.
 * onStart then builds a PAGConfig from that id, the stored GDPR and CCPA values and the child
 * flag, and starts the SDK asynchronously, with the init callback completing adapterStarted.
 * Before start, GDPR consent is only stored; afterwards it is pushed straight to PAGConfig.
 * performNetworkFetch validates the context and instance id, builds a per-type wrapper and
 * listener, issues the load with programmatic markup when present, and returns the wrapper's
 * future.
 */
package com.fyber.offerwall

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.bytedance.sdk.openadsdk.api.init.PAGConfig
import com.bytedance.sdk.openadsdk.api.init.PAGSdk
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.pangle.PangleInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.concurrency.valueOrDefault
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

import java.util.EnumSet

class PangleAdapter : NetworkAdapter(), ProgrammaticNetworkAdapter {

    /**
     * Set in onInit and null until then; used for the SDK config, programmatic session info and
     * the credentials display.
     */
    private var appId: String? = null
    /**
     * SDK initialization in onStart goes through this wrapper instead of PAGSdk directly.
     */
    private val sdkWrapper = PangleSdkWrapper
    /**
     * -1 means no value has been given; only 0 or 1 change the config in onStart.
     */
    private var gdprConsent: Int = -1
    /**
     * Same -1 default; cpraOptOut sets it to 1 or 0.
     */
    private var ccpaOptOut: Int = -1

    /**
     * Read on each programmatic session request, so every auction gets the SDK's current token.
     */
    private val biddingToken: String
        get() = PAGSdk.getBiddingToken()

    override fun getNetwork(): Network = Network.PANGLE

    override fun getActivities(): List<String> = listOf(
            "com.bytedance.sdk.openadsdk.activity.TTLandingPageActivity",
            "com.bytedance.sdk.openadsdk.activity.TTPlayableLandingPageActivity",
            "com.bytedance.sdk.openadsdk.activity.TTVideoLandingPageActivity",
            "com.bytedance.sdk.openadsdk.activity.TTRewardVideoActivity",
            "com.bytedance.sdk.openadsdk.activity.TTRewardExpressVideoActivity",
            "com.bytedance.sdk.openadsdk.activity.TTFullScreenVideoActivity",
            "com.bytedance.sdk.openadsdk.activity.TTFullScreenExpressVideoActivity",
            "com.bytedance.sdk.openadsdk.activity.TTDelegateActivity",
            "com.bytedance.sdk.openadsdk.activity.TTWebsiteActivity",
            "com.bytedance.sdk.openadsdk.adapter.PangleAdInterstitialActivity"
        )

    override fun getPermissions(): List<String> = listOf(
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.WAKE_LOCK"
        )

    override fun muteAdsOnStart(mute: Boolean) {
        // unimplemented
    }

    override fun onInit() {

        // An empty string is treated the same as a missing key, and both raise NOT_CONFIGURED.
        appId = configuration.getValue("app_id")

        if (appId.isNullOrEmpty()) {
            throw AdapterException(
                AdapterErrorCode.NOT_CONFIGURED, "$marketingName's app id is not present."
            )
        }
    }

    override fun onStart() {
        val context = contextReference.applicationContext

        // The builder runs single-process and attaches user data that labels the mediation layer
        // and adapter.
        val pagConfig = PAGConfig.Builder()
            .appId(appId)
            .supportMultiProcess(false)
            .useTextureView(true) // Use TextureView as RenderView
            .setUserData("[{\"name\":\"mediation\",\"value\":\"FairBid\"},{\"name\":\"adapter_version\",\"value\":\"3.41.2\"}]")

        gdprConsent.let {
            // the stored consent value maps inversely to Pangle's GDPR flag
            val consentCode = when(it) {
                // For example, a stored 1 becomes Pangle's 0 and a stored 0 becomes 1. The default
                // -1, or any other value, maps to null and leaves the config's GDPR flag unset.
                0 -> 1
                1 -> 0
                else -> null
            }

            if (consentCode != null) {
                pagConfig.setGDPRConsent(consentCode)
            }
        }

        // Unlike GDPR and CCPA, the child-directed flag is always set: true maps to 1 and false to
        // 0.
        UserInfo.isChild().let {
            Logger.debug("PangleAdapter - setting COPPA flag with the value of $it")
            pagConfig.setChildDirected(if (it) 1 else 0)
        }

        ccpaOptOut.let {
            // The default -1 and any other value skip the call. A 0 or 1 is passed through
            // unchanged, with no inversion, so an opt-out of true reaches Pangle as 1.
            if (it != 0 && it != 1) {
                return@let
            }

            pagConfig.setDoNotSell(it)
        }

        val config = pagConfig.build()
        // adapterStarted is completed on both outcomes, so waiters are released even on failure.
        // The failure code and message are dropped.
        val callback = object : PAGSdk.PAGInitCallback {
            override fun success() {
                adapterStarted.set(true)
            }

            override fun fail(code: Int, msg: String?) {
                adapterStarted.set(false)
            }
        }

        sdkWrapper.init(context, config, callback)
    }


    /**
     * The version is read live from the SDK, not from a stored value.
     */
    override fun getMarketingVersion(): String {
            return PAGSdk.getSDKVersion()
        }

    /**
     * The adapter counts as on board exactly when no disabled reason is found, which means the SDK
     * entry class is present.
     */
    override fun isOnBoard(): Boolean = getAdapterDisabledReason() == null

    override fun areCredentialsAvailable(): Boolean {
        // This checks the configuration key instead of the appId field, so it can answer before
        // onInit has run.
        return !isConfigEmpty("app_id")
    }

    override fun cpraOptOut(optOut: Boolean) {
        super.cpraOptOut(optOut)
        // The value is only stored here and is read when onStart builds the config.
        ccpaOptOut = if (optOut) 1 else 0
    }

    override fun getCredentialsInfo(): List<String> {
        return listOf("App id: $appId")
    }

    override fun getIconResource(): Int = R.drawable.fb_ic_network_pangle

    override fun getInterceptor(): AbstractInterceptor {
        return PangleInterceptor
    }

    override fun getAdapterDisabledReason(): AdapterDisabledReason? {
        // The SDK is detected by looking up its entry class by name, so a missing dependency
        // yields SDK_NOT_INTEGRATED instead of a class-loading failure.
        if (!Utils.classExists("com.bytedance.sdk.openadsdk.api.init.PAGSdk")) {
            val errorMessage = (canonicalName
                    + " not 'on board': "
                    + "class com.bytedance.sdk.openadsdk.api.init.PAGSdk not found in the class path. "
                    + "Make sure you've declared the "
                    + marketingName
                    + " "
                    + "dependency.")
            Logger.error("PangleAdapter - $errorMessage")
            return AdapterDisabledReason.SDK_NOT_INTEGRATED
        }
        return null
    }

    override fun getAllAdTypeCapabilities(): EnumSet<Constants.AdType> {
        return supportedAdTypes
    }

    /**
     * Both capability sets are the same three types, so each type is offered for programmatic as
     * well as plain fetches.
     */
    override fun getAllProgrammaticAdTypeCapabilities(): EnumSet<Constants.AdType> {
        return supportedAdTypes
    }

    /**
     * true matches onStart, where the start outcome arrives later through the init callback.
     */
    override fun isAdapterStartAsync(): Boolean {
        return true
    }

    override fun getMinimumSupportedVersion(): String {
        return "3.7.1.1"
    }

    override fun getProgrammaticSessionInfo(
        network: NetworkModel,
        mediationRequest: MediationRequest
    ): ProgrammaticSessionInfo {
        // The bidding token getter queries the SDK on each call, so every session carries the
        // current token alongside the network name and app id.
        return ProgrammaticSessionInfo(network.name, appId, biddingToken)
    }

    override fun setGdprConsent(consent: Int) {
        // After start, consent is inverted and applied globally, with 1 becoming 0 and 0 becoming
        // 1. Any other value returns without effect. Before start, the raw value is stored and
        // mapped in onStart.
        if (adapterStarted.valueOrDefault(false)) {
            val gdprConsent = when(consent) {
                0 -> 1
                1 -> 0
                else -> return
            }

            PAGConfig.setGDPRConsent(gdprConsent)
        }
        else {
            this.gdprConsent = consent
        }
    }

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        // This local future serves only the early failures and unknown ad types; every supported
        // type returns its wrapper's own future instead.
        val fetchResult: SettableFuture<DisplayableFetchResult> = SettableFuture.create()

        // Without an application context, no load is attempted and the fetch fails at once as
        // INTERNAL.
        if (contextReference.applicationContext == null) {
            fetchResult.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.INTERNAL,
                        "Something is wrong with FairBid"
                    )
                )
            )
            return fetchResult
        }

        val networkInstanceId = fetchOptions.networkInstanceId

        // A blank id, such as an empty or whitespace-only string, fails as a configuration error
        // before any SDK call.
        if (networkInstanceId.isBlank()) {
            fetchResult.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "Slot Id not found."
                    )
                )
            )
            return fetchResult
        }

        val adType = fetchOptions.adType

        when (adType) {
            Constants.AdType.REWARDED -> {
                val rewardedAd = PangleRewardedAdWrapper(
                    networkInstanceId, contextReference, uiThreadExecutorService,
                    PangleInterceptor, PangleRewardedFactory
                )

                // When a programmatic ad is present, its markup is set on the request, and the
                // return inside let ends the function, so the plain load below runs only without
                // markup.
                fetchOptions.pmnAd?.let { pmnAd ->
                    Logger.debug("${rewardedAd.getLogTag()} - loadPmn() called. PMN = $pmnAd")

                    val adRequest = PAGRewardedRequest().apply {
                        setAdString(pmnAd.markup)
                    }
                    val listener = PangleRewardedListener(rewardedAd)
                    PAGRewardedAd.loadAd(rewardedAd.instanceId, adRequest, listener)
                    return rewardedAd.fetchResultFuture
                }

                Logger.debug("${rewardedAd.getLogTag()} - load() called.")
                val adRequest = PAGRewardedRequest()
                val listener = PangleRewardedListener(rewardedAd)
                PAGRewardedAd.loadAd(rewardedAd.instanceId, adRequest, listener)
                return rewardedAd.fetchResultFuture
            }

            Constants.AdType.INTERSTITIAL -> {
                val interstitialAdapter = PangleInterstitialAdapter(
                    networkInstanceId, contextReference, uiThreadExecutorService,
                    PangleInterceptor, PangleInterstitialFactory
                )

                // The interstitial branch follows the same rule as rewarded: markup present means
                // a programmatic load and an early return.
                fetchOptions.pmnAd?.let { pmnAd ->
                    Logger.debug("${interstitialAdapter.getLogTag()} - loadPmn() called. PMN = $pmnAd")

                    val adRequest = PAGInterstitialRequest().apply {
                        setAdString(pmnAd.markup)
                    }
                    val listener = PangleInterstitialListener(interstitialAdapter)
                    PAGInterstitialAd.loadAd(interstitialAdapter.instanceId, adRequest, listener)
                    return interstitialAdapter.fetchResultFuture
                }

                Logger.debug("${interstitialAdapter.getLogTag()} - load() called.")
                val adRequest = PAGInterstitialRequest()
                val listener = PangleInterstitialListener(interstitialAdapter)
                PAGInterstitialAd.loadAd(interstitialAdapter.instanceId, adRequest, listener)
                return interstitialAdapter.fetchResultFuture
            }

            Constants.AdType.BANNER -> {
                val bannerAdWrapper = PangleBannerAdWrapper(
                    networkInstanceId, contextReference, PangleBannerFactory
                )

                Logger.debug("PangleBannerAdapter - load() called.")
                // Banners have a single path with a fixed 320x50 size, and markup is added to the
                // same request only when a programmatic ad is present.
                val adRequest = PAGBannerRequest(PAGBannerSize(320, 50)).apply {
                    if (fetchOptions.pmnAd != null) {
                        setAdString(fetchOptions.pmnAd.markup)
                    }
                }
                PAGBannerAd.loadAd(bannerAdWrapper.instanceId, adRequest, PangleBannerLoadListener(
                    bannerAdWrapper))
                return bannerAdWrapper.fetchResultFuture
            }

            else -> {
                // Any ad type outside the three handled branches fails as UNKNOWN, with the type
                // named in the message.
                fetchResult.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.UNKNOWN,
                            "Unknown ad type - $adType"
                        )
                    )
                )
                return fetchResult
            }
        }
    }

    companion object {
        /**
         * These are the three types that performNetworkFetch has branches for; they back both
         * capability methods.
         */
        private val supportedAdTypes = EnumSet.of(
            Constants.AdType.REWARDED,
            Constants.AdType.INTERSTITIAL,
            Constants.AdType.BANNER
        )
    }
}
