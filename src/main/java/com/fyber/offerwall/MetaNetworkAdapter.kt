/*
 * Adapts the Meta Audience Network SDK to the mediation framework by reporting capabilities,
 * requirements and test-mode state, applying privacy options, deciding whether the integration is
 * usable, and loading ads. performNetworkFetch checks the placement and context, wraps a new Meta
 * ad object in a cached-ad holder, and starts a load whose listener later completes the returned
 * future. That load uses bid markup when the fetch carries a programmatic ad. Rewarded and
 * interstitial loads are posted to the UI-thread executor, while banners load on the calling
 * thread. getProgrammaticSessionInfo supplies a bidder token and placement id for programmatic
 * auctions, and AdErrorMapper turns Meta error codes into request failures.
 */
package com.fyber.offerwall

import android.Manifest
import android.content.Context
import android.text.TextUtils
import com.facebook.ads.AdError
import com.facebook.ads.AdSettings
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.BidderTokenProvider
import com.facebook.ads.CacheFlag
import com.facebook.ads.InterstitialAd
import com.facebook.ads.RewardedVideoAd
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.http.FairBidHttpUtils
import com.fyber.fairbid.internal.Constants.AdType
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
import com.fyber.fairbid.sdk.ads.PMNAd
import java.util.EnumSet

class MetaNetworkAdapter : NetworkAdapter(), ProgrammaticNetworkAdapter {
    /**
     * Written by getAdapterDisabledReason only when one of its checks fails, and reassigned by
     * isOnBoard on every call; null means no reason was recorded.
     */
    @JvmField
    var adapterDisabledReason: AdapterDisabledReason? = null

    @Throws(AdapterException::class)
    override fun onInit() = Unit

    override fun hasTestMode() = true

    /**
     * Enabling registers the "deviceIdHash" value from the "FBAdPrefs" shared preferences as a
     * test device. A missing context or preference passes null. Disabling removes every registered
     * test device.
     */
    override fun setTestMode(enabled: Boolean) {
        if (enabled) {
            val context = contextReference.applicationContext
            AdSettings.addTestDevice(context?.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE)?.getString("deviceIdHash", null))
        } else {
            AdSettings.clearTestDevices()
        }
    }

    /**
     * Before initialization this returns (null, false) without reading preferences; afterwards it
     * pairs the stored device hash with the SDK's own test-mode flag.
     */
    override fun getTestModeInfo(): Pair<String?, Boolean> {
        if (isInitialized) {
            val context = contextReference.applicationContext
            return Pair(
                context?.getSharedPreferences("FBAdPrefs", Context.MODE_PRIVATE)
                    ?.getString("deviceIdHash", null),
                AdSettings.isTestMode(context)
            )
        }
        return Pair(null, false)
    }

    override fun muteAdsOnStart(mute: Boolean) = Unit

    override fun setGdprConsent(consent: Int) = Unit


    override fun getNetwork(): Network {
        return Network.META
    }

    /**
     * Opting out sets the "LDU" processing option with country and state 0. Not opting out sets an
     * empty options array.
     */
    override fun cpraOptOut(optOut: Boolean) {
        // The base implementation runs first, before any Meta data-processing options are applied.
        super.cpraOptOut(optOut)
        Logger.debug("Meta - cpraOptOut: $optOut")
        if (optOut) {
            AdSettings.setDataProcessingOptions(
                arrayOf("LDU"), 0, 0
            )
            Logger.debug("AdSettings.setDataProcessingOptions(arrayOf(\"LDU\"), 0, 0)")
        } else if (!optOut) {
            AdSettings.setDataProcessingOptions(arrayOf())
            Logger.debug("AdSettings.setDataProcessingOptions(arrayOf())")
        }
    }

    override fun onStart() {
        // Initialization uses the application context rather than an activity.
        AudienceNetworkAds.initialize(contextReference.applicationContext)
    }

    /**
     * The Meta ad activity that must be declared for full-screen ads to open.
     */
    override fun getActivities(): List<String> {
        return listOf("com.facebook.ads.AudienceNetworkActivity")
    }

    override fun getPermissions(): List<String> {
        return listOf(
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET
        )
    }

    override fun getCredentialsInfo(): List<String> {
        return emptyList()
    }

    /**
     * Meta needs no credentials, so this is true regardless of configuration.
     */
    override fun areCredentialsAvailable(): Boolean {
        return true
    }

    override fun getInstanceNameResource(): Int {
        return R.string.fb_ts_network_instance_placement_id
    }

    override fun getIconResource(): Int {
        return R.drawable.fb_ic_network_meta
    }

    /**
     * Looks up VERSION_NAME on Meta's BuildConfig by class and field name, returning "0" if it
     * cannot be read.
     */
    override fun getMarketingVersion(): String {
        return Utils.getValueWithoutInlining(
            "com.facebook.ads.BuildConfig",
            "VERSION_NAME", "0"
        )
    }

    override fun getMinimumSupportedVersion(): String {
        return "5.10.0"
    }

    /**
     * Re-runs the availability checks on each call and caches their outcome in
     * adapterDisabledReason, so the field and the answer always agree.
     */
    override fun isOnBoard(): Boolean {
        adapterDisabledReason = getAdapterDisabledReason()
        return adapterDisabledReason == null
    }

    override fun getAdapterDisabledReason(): AdapterDisabledReason? {
        if (!Utils.classExists("com.facebook.ads.InterstitialAd")) {
            Logger.error(
                "$canonicalName not 'on board': class com.facebook.ads.InterstitialAd not found in the class path. " +
                        "Make sure you've declared the meta dependency."
            )
            adapterDisabledReason = AdapterDisabledReason.SDK_NOT_INTEGRATED
        }
        if (!FairBidHttpUtils.isCleartextPermitted("127.0.0.1")) {
            Logger.error(
                "$canonicalName not 'on board'.\nMeta performs very poorly when 'clearTextTrafficPermitted' is not enabled.\n" +
                        "Deeming Meta not 'on board' to prevent overall poor performance in this integration.\n" +
                        "Read our documentation for more information: \n" +
                        "https://mediation-docs.example/docs/facebook-audience-network"
            )
            adapterDisabledReason = AdapterDisabledReason.CLEAR_TEXT_PERMITTED_IS_FALSE
        }
        return adapterDisabledReason
    }

    override fun getAllAdTypeCapabilities(): EnumSet<AdType> {
        return EnumSet.of(AdType.INTERSTITIAL, AdType.BANNER, AdType.REWARDED)
    }

    override fun isMRECSupported(): Boolean {
        return true
    }

    /**
     * Returns the future at once. An empty instance id or a null application context completes it
     * synchronously with a failure. Otherwise a Meta listener completes it when the load finishes.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val fetchFuture = SettableFuture.create<DisplayableFetchResult>()
        val adType = fetchOptions.adType
        val instanceId = fetchOptions.networkInstanceId
        if (TextUtils.isEmpty(instanceId)) {
            val fetchFailure =
                FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.")
            fetchFuture.set(DisplayableFetchResult(fetchFailure))
            return fetchFuture
        }
        val context = contextReference.applicationContext
        if (context == null) {
            val fetchFailure = FetchFailure(RequestFailure.INTERNAL, "No Activity")
            fetchFuture.set(DisplayableFetchResult(fetchFailure))
            return fetchFuture
        }
        when (adType) {
            AdType.REWARDED -> {
                val rewardedVideoAd = RewardedVideoAd(context, instanceId)
                val adDisplay = AdDisplayFactory.createDisplay("newBuilder().build()")
                val cachedRewardedVideoAd =
                    MetaCachedRewardedVideoAd(rewardedVideoAd, adDisplay)
                // The rewarded ad object is created here, but its load call is posted to the
                // UI-thread executor.
                uiThreadExecutorService.submit {
                    loadCachedRewardedVideo(
                        fetchOptions, cachedRewardedVideoAd,
                        fetchFuture
                    )
                }
            }

            AdType.INTERSTITIAL -> {
                val interstitialAd = InterstitialAd(context, instanceId)
                val adDisplay =
                    AdDisplayFactory.createDisplay("newBuilder().build()")
                val cachedInterstitialAd = MetaCachedInterstitialAd(interstitialAd, adDisplay)
                uiThreadExecutorService.submit {
                    loadCachedInterstitial(
                        fetchOptions, cachedInterstitialAd,
                        fetchFuture
                    )
                }
            }

            AdType.BANNER -> {
                // MREC is checked first, so an MREC request on a tablet still gets the 250-high
                // rectangle. Other tablet requests get height 90, and phones get height 50.
                var adSize: AdSize =
                    if (fetchOptions.internalBannerOptions?.bannerSize == BannerSize.MREC) {
                        AdSize.RECTANGLE_HEIGHT_250
                    } else if (fetchOptions.isTablet) {
                        AdSize.BANNER_HEIGHT_90
                    } else {
                        AdSize.BANNER_HEIGHT_50
                    }
                val adView = AdView(context, instanceId, adSize)
                val adDisplay = AdDisplayFactory.createDisplay("newBuilder().build()")
                val cachedBannerAd = MetaCachedBannerAd(adView, adDisplay)
                // Programmatic path: attaches the auction's bid markup to the load config so that
                // Meta renders that specific bid.
                fun MetaCachedBannerAd.loadPmn(pmnAd: PMNAd) {
                    Logger.debug("MetaCachedBannerAd - loadPmn() called. PMN = $pmnAd")
                    val listener = MetaBannerAdListener(this, fetchFuture)
                    val loadAdConfig = adView.buildLoadAdConfig()
                            .withBid(pmnAd.markup)
                            .withAdListener(listener)
                    adView.loadAd(loadAdConfig.build())
                }

                // Plain path: loads the placement with only the listener attached.
                fun MetaCachedBannerAd.load() {
                    Logger.debug("MetaCachedBannerAd - load() called")
                    val listener = MetaBannerAdListener(this, fetchFuture)
                    val loadAdConfig = adView.buildLoadAdConfig()
                            .withAdListener(listener)
                    adView.loadAd(loadAdConfig.build())
                }
                // The presence of a programmatic ad in the fetch options selects the bid-markup
                // load over the plain load.
                fetchOptions.pmnAd?.let {
                    cachedBannerAd.loadPmn(it)
                } ?: cachedBannerAd.load()
            }

            else -> {
                // Ad types outside interstitial, rewarded and banner fail immediately with
                // UNKNOWN.
                val fetchFailure =
                    FetchFailure(RequestFailure.UNKNOWN, "Unknown ad type - $adType")
                fetchFuture.set(DisplayableFetchResult(fetchFailure))
            }
        }
        return fetchFuture
    }

    override fun getAllProgrammaticAdTypeCapabilities(): EnumSet<AdType> {
        return EnumSet.of(AdType.INTERSTITIAL, AdType.REWARDED, AdType.BANNER)
    }

    /**
     * Returns null when the instance id is empty. Otherwise it pairs the network name and Meta's
     * bidder token with the part of the instance id before its first underscore.
     */
    override fun getProgrammaticSessionInfo(
        network: NetworkModel,
        mediationRequest: MediationRequest
    ): ProgrammaticSessionInfo? {
        val placement = network.instanceId
        if (!TextUtils.isEmpty(placement)) {
            val context = contextReference.applicationContext
            val bidderToken = BidderTokenProvider.getBidderToken(context)
            val name = network.name
            // For example, "123_456" yields "123". An id with no underscore, or one starting with
            // an underscore (index 0, such as "_abc"), yields an empty placement id.
            val placementId = if (!TextUtils.isEmpty(placement) && placement.indexOf('_') > 0) {
                placement.split("_".toRegex()).toTypedArray()[0]
            } else {
                ""
            }
            return ProgrammaticSessionInfo(name, placementId, bidderToken)
        }
        return null
    }

    /**
     * Any code not listed maps to UNKNOWN. Code 1002 is grouped with NO_FILL_ERROR_CODE as a
     * no-fill.
     */
    object AdErrorMapper {

        fun AdError.toRequestFailure(): RequestFailure = when (errorCode) {
            AdError.NO_FILL_ERROR_CODE, 1002 -> RequestFailure.NO_FILL
            AdError.NETWORK_ERROR_CODE -> RequestFailure.NETWORK_ERROR
            AdError.SERVER_ERROR_CODE -> RequestFailure.REMOTE_ERROR
            AdError.INTERNAL_ERROR_CODE -> RequestFailure.INTERNAL
            else -> RequestFailure.UNKNOWN
        }
    }

    companion object {
        /** The request failure for a Meta load error (see [AdErrorMapper]). */
        @JvmStatic
        fun toRequestFailure(error: AdError): RequestFailure = with(AdErrorMapper) { error.toRequestFailure() }

        const val DEFAULT_FLAG = 0x0

        /**
         * Called on the UI thread from performNetworkFetch. The listener built here receives the
         * caller's future and is responsible for completing it.
         */
        @JvmStatic
        fun loadCachedRewardedVideo(
            fetchOptions: FetchOptions,
            cachedRewardedVideoAd: MetaCachedRewardedVideoAd,
            future: SettableFuture<DisplayableFetchResult>
        ) {
            fun MetaCachedRewardedVideoAd.loadPmn(pmnAd: PMNAd) {
                Logger.debug("MetaCachedRewardedVideoAd - loadPmn() called. PMN = $pmnAd")
                val listener = MetaRewardedVideoAdListener(this, future)
                // The programmatic rewarded load also enables fail-on-cache-failure, which the
                // plain load does not set.
                val loadAdConfig = rewardedVideoAd.buildLoadAdConfig()
                    .withAdListener(listener)
                    .withFailOnCacheFailureEnabled(true)
                    .withBid(pmnAd.markup)
                rewardedVideoAd.loadAd(loadAdConfig.build())
            }

            fun MetaCachedRewardedVideoAd.load() {
                Logger.debug("MetaCachedRewardedVideoAd - load() called")
                val listener = MetaRewardedVideoAdListener(this, future)
                val loadAdConfig = rewardedVideoAd.buildLoadAdConfig().withAdListener(listener)
                rewardedVideoAd.loadAd(loadAdConfig.build())
            }

            // Uses the bid-markup load when a programmatic ad is present, otherwise the plain
            // load.
            fetchOptions.pmnAd?.let {
                cachedRewardedVideoAd.loadPmn(it)
            } ?: cachedRewardedVideoAd.load()
        }

        /**
         * Mirrors loadCachedRewardedVideo for interstitials and is likewise posted to the UI
         * thread by performNetworkFetch.
         */
        @JvmStatic
        fun loadCachedInterstitial(
            fetchOptions: FetchOptions,
            cachedInterstitialAd: MetaCachedInterstitialAd,
            future: SettableFuture<DisplayableFetchResult>
        ) {
            fun MetaCachedInterstitialAd.loadPmn(pmnAd: PMNAd) {
                Logger.debug("MetaCachedInterstitialAd - loadPmn() called. PMN = $pmnAd")
                val listener = MetaInterstitialAdListener(this, future)
                // The programmatic interstitial load asks Meta to cache every asset type via
                // CacheFlag.ALL; the plain load sets no cache flags.
                val loadAdConfig =
                    interstitialAd.buildLoadAdConfig().withAdListener(listener)
                        .withCacheFlags(CacheFlag.ALL)
                        .withBid(pmnAd.markup)
                interstitialAd.loadAd(loadAdConfig.build())
            }

            fun MetaCachedInterstitialAd.load() {
                Logger.debug("MetaCachedInterstitialAd - load() called")
                val listener = MetaInterstitialAdListener(this, future)
                val loadAdConfig = interstitialAd.buildLoadAdConfig().withAdListener(listener)
                interstitialAd.loadAd(loadAdConfig.build())
            }
            // Selects the bid-markup load or the plain load depending on whether a programmatic ad
            // is present.
            fetchOptions.pmnAd?.let {
                cachedInterstitialAd.loadPmn(it)
            } ?: cachedInterstitialAd.load()
        }
    }
}
