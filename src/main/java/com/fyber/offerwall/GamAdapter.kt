/*
 * Fetches Google Ad Manager interstitial, rewarded and banner ads for the mediation layer and
 * reports results through futures. performNetworkFetch checks the context and ad unit id, then
 * posts work to the UI-thread executor, where a companion loader wraps the ad unit in a cached ad
 * object and loads it with a request from buildAdRequest. buildAdRequest rewrites the global
 * MobileAds request configuration using the shared test device list, which the parser and
 * setTestMode change and mark dirty, and then assembles the extras bundle. Fetches that carry a
 * pmnAd are answered with a no-fill. createAdValidator matches shown ad activities and, when the
 * interceptor is enabled, stores per-ad metadata.
 */
package com.fyber.offerwall

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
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
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.user.UserInfo
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.initialization.InitializationStatus
import org.json.JSONObject
import java.util.EnumSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

open class GamAdapter : NetworkAdapter() {
    /**
     * Holds -1 until setGdprConsent is called; only the value 0 changes requests, by adding the
     * "npa" extra.
     */
    private var gdprConsent = -1

    private val requestBuilderHelper: RequestBuilderHelper =
        RequestBuilderHelper

    /**
     * Hashed Android ID, filled lazily by getTestModeInfo or setTestMode once the adapter is
     * initialized; it stays null before that.
     */
    private var testModeKey: String? = null

    /**
     * The same three ad types that performNetworkFetch routes to a loader.
     */
    protected val supportedAdTypes: EnumSet<AdType> =
        EnumSet.of(AdType.INTERSTITIAL, AdType.REWARDED, AdType.BANNER)

    //region Adapter Interface
    override fun getNetwork(): Network {
        return Network.GAM
    }

    override fun getIconResource(): Int {
        return R.drawable.fb_ic_network_gam
    }

    override fun isOnBoard(): Boolean {
        // Presence is judged by the VersionInfo class, while getAdapterDisabledReason separately
        // requires AdActivity.
        return Utils.classExists("com.google.android.gms.ads.VersionInfo")
    }

    override fun getMinimumSupportedVersion(): String {
        return "21.4.0"
    }

    override fun getInstanceNameResource(): Int {
        return R.string.fb_ts_network_instance_ad_unit_id
    }

    override fun getInterceptor(): AbstractInterceptor {
        return GamInterceptor
    }

    override fun getMarketingVersion(): String {
        // Read from the SDK at runtime; setGdprConsent uses it in its log line.
        return MobileAds.getVersion().toString()
    }

    override fun getPermissions(): List<String> {
        return listOf("android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET")
    }

    override fun getActivities(): List<String> {
        return listOf("com.google.android.gms.ads.AdActivity")
    }

    override fun getAllAdTypeCapabilities(): EnumSet<AdType> {
        return EnumSet.of(AdType.INTERSTITIAL, AdType.BANNER, AdType.REWARDED)
    }

    override fun setGdprConsent(consent: Int) {
        val message = String.format(
            Locale.ENGLISH,
            "GAM SDK v%s called with gdprConsent = %s",
            marketingVersion,
            consent
        )
        Logger.debug(message)
        // buildAdRequest reads this on every request, so a new consent applies from the next fetch
        // on.
        gdprConsent = consent
    }

    @Throws(AdapterException::class)
    override fun onInit() {
        // Comma-separated ids are appended to the shared test list, which is then flagged dirty so
        // the next request pushes them.
        configuration.optValue("test_device_ids", "")?.let {
            TestDeviceIdParser.parseTestDeviceIds(it)
        }
    }

    override fun onStart() {
        // The default is "true", so mediation adapter initialization is disabled unless the
        // configuration supplies some other value; toBoolean is true only for "true", ignoring
        // case.
        if (configuration.optValue("disableMediationAdapterInitialization", "true").toBoolean()) {
            MobileAds.disableMediationAdapterInitialization(contextReference.applicationContext)
        }
        // Initialization is asynchronous, matching isAdapterStartAsync; the callback marks the
        // adapter started.
        MobileAds.initialize(contextReference.applicationContext) { status ->
            onInitializationComplete(this, status)
        }
    }

    override fun getAdapterDisabledReason(): AdapterDisabledReason? {
        // A missing SDK is reported before the OS check; null means the adapter is usable.
        return when {
            !Utils.classExists("com.google.android.gms.ads.AdActivity") -> {
                AdapterDisabledReason.SDK_NOT_INTEGRATED
            }
            !minOsVersionCheck.isMet() -> {
                AdapterDisabledReason.MINIMUM_OS_REQUIREMENTS_NOT_MET
            }
            else -> {
                null
            }
        }
    }

    override fun getCredentialsInfo(): List<String> {
        // The app id line is offered only when an application context exists, since readAppId
        // asserts it is non-null.
        return if (contextReference?.applicationContext != null) listOf("App ID: ${readAppId()}") else emptyList()
    }

    override fun muteAdsOnStart(isMuted: Boolean) {
        MobileAds.setAppMuted(isMuted)
        // Volume goes to 0 when muted and to full volume otherwise, alongside the mute flag.
        MobileAds.setAppVolume(if (isMuted) 0.0f else 1.0f)
    }

    override fun areCredentialsAvailable(): Boolean {
        return true
    }

    override fun hasTestMode(): Boolean {
        return true
    }

    override fun isAdapterStartAsync(): Boolean {
        return true
    }

    override fun isMRECSupported(): Boolean {
        return true
    }
    //endregion
    class TestDeviceIdParser private constructor() {
        /**
         * Only static entry point; the private constructor prevents instances.
         */
        companion object {
            @JvmStatic
            fun parseTestDeviceIds(idsListStr: String?) {
                // Pieces are not trimmed and duplicates are kept: "a, b,," yields "a" and " b",
                // the blank entries being dropped.
                idsListStr?.split(",")
                    ?.filterNot(String::isBlank)
                    ?.forEach {
                        testDeviceIds.add(it)
                        // Set for each added id, so buildAdRequest pushes the list again.
                        testDeviceIdsDirty.set(true)
                    }
            }
        }
    }

    companion object {
        private fun onInitializationComplete(
            adapter: GamAdapter,
            status: InitializationStatus
        ) {
            // The initialization status is ignored; completion alone marks the adapter started.
            adapter.adapterStarted.set(true)
        }

        private fun loadInterstitial(
            networkInstanceId: String,
            adapter: GamAdapter,
            adType: AdType,
            fetchOptions: FetchOptions,
            future: SettableFuture<DisplayableFetchResult>
        ) {
            // The validator is built for this ad type, so the shown activity is checked against
            // interstitial.
            val cachedInterstitialAd = GamCachedInterstitialAd(
                networkInstanceId,
                adapter.contextReference,
                adapter.uiThreadExecutorService,
                adapter.createAdValidator(adType),
                adapter,
                GamInterceptor,
                AdDisplay.newBuilder()
                    .supportsBillableImpressionCallback(true)
                    .build()
            )

            val pmnAd = fetchOptions.pmnAd

            // For a programmatic fetch, the future is completed at once with NO_FILL and the
            // cached ad is never loaded.
            if (pmnAd != null) {
                val adRequestBuilder = buildAdRequest(adapter, true, fetchOptions)
                Logger.debug("GAMCachedInterstitialAd - loadPmn() called. PMN = $pmnAd")
                val noFill = FetchFailure(
                    RequestFailure.NO_FILL,
                    "GAMCachedInterstitialAd - Google Ad Manager does not support programmatic interstitial."
                )
                future.set(DisplayableFetchResult(noFill))
            } else {
                val adRequestBuilder = buildAdRequest(adapter, false, fetchOptions)
                // The cached ad completes the future when its load finishes.
                cachedInterstitialAd.load(adRequestBuilder, future)
            }
        }

        private fun loadRewarded(
            networkInstanceId: String,
            adapter: GamAdapter,
            adType: AdType,
            fetchOptions: FetchOptions,
            future: SettableFuture<DisplayableFetchResult>
        ) {
            // Same flow as loadInterstitial, with a rewarded wrapper and validator.
            val cachedRewardedAd = GamCachedRewardedAd(
                networkInstanceId,
                adapter.contextReference,
                adapter.uiThreadExecutorService,
                adapter.createAdValidator(adType),
                adapter,
                GamInterceptor,
                AdDisplay.newBuilder()
                    .supportsBillableImpressionCallback(true)
                    .build()
            )

            val pmnAd = fetchOptions.pmnAd
            // Programmatic rewarded fetches are answered with NO_FILL and no load happens.
            if (pmnAd != null) {
                val adRequestBuilder = buildAdRequest(adapter, true, fetchOptions)
                Logger.debug("GAMCachedRewardedAd - loadPmn() called. PMN = $pmnAd")
                val noFill = FetchFailure(
                    RequestFailure.NO_FILL,
                    "GAMCachedRewardedAd - Google Ad Manager does not support programmatic rewarded ads."
                )
                future.set(DisplayableFetchResult(noFill))
            } else {
                val adRequestBuilder = buildAdRequest(adapter, false, fetchOptions)
                cachedRewardedAd.load(adRequestBuilder, future)
            }
        }

        /**
         * Used by getAdapterDisabledReason; devices below KITKAT disable the adapter.
         */
        private val minOsVersionCheck = MinOsVersionCheck(Build.VERSION_CODES.KITKAT)

        /**
         * Shared by every adapter instance; the parser and setTestMode change it and
         * getTestModeInfo reads it.
         */
        private val testDeviceIds: MutableList<String> = ArrayList()

        /**
         * Marks that testDeviceIds changed since they were last copied into the global request
         * configuration.
         */
        private val testDeviceIdsDirty = AtomicBoolean(false)

        private fun buildAdRequest(
            adapter: GamAdapter,
            buildPmnAdRequest: Boolean = false,
            options: FetchOptions? = null,
            request: MediationRequest? = null
        ): AdManagerAdRequest.Builder {

            // For testing purposes
            val configBuilder = MobileAds.getRequestConfiguration().toBuilder()
            // compareAndSet clears the flag atomically, so each change is pushed once; between
            // changes, the builder starts from the current global configuration and keeps the ids
            // already set.
            if (testDeviceIdsDirty.compareAndSet(true, false)) {
                testDeviceIdsDirty.set(false)
                configBuilder.setTestDeviceIds(testDeviceIds)
            }

            // The tag is TRUE when the advertising id is disabled or the user is a child;
            // otherwise it is written as UNSPECIFIED, which replaces an earlier TRUE.
            val childDirectedTreatment =
                if (adapter.isAdvertisingIdDisabled || UserInfo.isChild()) RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE else RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED

            Logger.debug("GAM/AdMobAdapter - setting COPPA flag with the value of $childDirectedTreatment")

            configBuilder.setTagForChildDirectedTreatment(childDirectedTreatment)
            // This global configuration is applied before the request is built and affects all
            // later Google ad requests in the app.
            MobileAds.setRequestConfiguration(configBuilder.build())

            val builder = AdManagerAdRequest.Builder()
            builder.setRequestAgent("FyberFairBid_3.41.2")

            // platform_name is always added; the hybrid keys are added only when isHybridSetup is
            // exactly true, so null counts as false.
            val bundle = Bundle().apply {
                putString("platform_name", "fyber")

                options?.let {
                    if (it.isHybridSetup == true) {
                        putString("placement_req_id", it.requestId)
                        putBoolean("is_hybrid_setup", true)
                    }
                }
            }

            if (buildPmnAdRequest) {
                // Marks the request as programmatic.
                bundle.putString("query_info_type", "requester_type_2")
            }

            // Adaptive banner size is only added when a foreground activity exists; when options
            // are given, the MediationRequest is not consulted.
            adapter.contextReference.foregroundActivity?.let { activity ->
                if (options != null) {
                    // Process FetchOptions
                    val optionsBannerSize = options.internalBannerOptions
                    // Only non-MREC banners get adaptive width and height extras; MREC and other
                    // ad types get none.
                    if (optionsBannerSize != null && options.adType === AdType.BANNER && optionsBannerSize.bannerSize !== BannerSize.MREC) {
                        val adSize = AdUtils.getBannerAdSize(
                            activity, adapter.screenUtils, optionsBannerSize
                        )
                        Logger.debug("Requesting an ad with size: $adSize")
                        // The width and height come from AdUtils.getBannerAdSize for the current
                        // activity and screen.
                        bundle.putInt("adaptive_banner_w", adSize.width)
                        bundle.putInt("adaptive_banner_h", adSize.height)
                    }
                } else if (request != null) {
                    // Process MediationRequest Interface
                    val requestBannerSize = request.internalBannerOptions
                    // Same sizing path for callers that pass a MediationRequest instead of
                    // FetchOptions.
                    if (requestBannerSize != null && request.adType === AdType.BANNER && request.internalBannerOptions?.bannerSize !== BannerSize.MREC) {
                        val adSize = AdUtils.getBannerAdSize(
                            activity, adapter.screenUtils, requestBannerSize
                        )
                        Logger.debug("Requesting an ad with size: $adSize")
                        bundle.putInt("adaptive_banner_w", adSize.width)
                        bundle.putInt("adaptive_banner_h", adSize.height)
                    }
                }
            }

            if (adapter.gdprConsent == 0) {
                // Consent 0 requests non-personalized ads; -1 or any other value adds nothing.
                bundle.putString("npa", "1")
            }

            if (bundle.size() > 0) {
                // The extras are attached under the AdMobAdapter class key.
                builder.addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
            }
            Logger.debug("GAMAdapter - Google ads extras appended by: $bundle")
            return builder
        }

        private fun loadBanner(
            networkInstanceId: String,
            activity: Activity,
            fetchOptions: FetchOptions,
            adapter: GamAdapter,
            future: SettableFuture<DisplayableFetchResult>
        ) {
            val optionsBannerSize = fetchOptions.internalBannerOptions
            // The banner wrapper gets the activity captured by performNetworkFetch and no
            // validator or interceptor.
            val cachedBannerAd = GamCachedBannerAd(
                networkInstanceId,
                activity,
                optionsBannerSize,
                adapter.screenUtils,
                adapter.uiThreadExecutorService,
                AdDisplay.newBuilder()
                    .supportsBillableImpressionCallback(true)
                    .build()
            )

            val pmnAd = fetchOptions.pmnAd
            // Programmatic banner fetches are answered with NO_FILL and the banner is not loaded.
            if (pmnAd != null) {
                val adRequestBuilder = buildAdRequest(adapter, true, fetchOptions)
                Logger.debug("GAMCachedBannerAd - loadPmn() called. PMN = $pmnAd")
                val noFill = FetchFailure(
                    RequestFailure.NO_FILL,
                    "GAMCachedBannerAd - Google Ad Manager does not support programmatic banners."
                )
                val fetchResult = DisplayableFetchResult(noFill)
                future.set(fetchResult)
            } else {
                val adRequestBuilder = buildAdRequest(adapter, false, fetchOptions)
                cachedBannerAd.load(adRequestBuilder, future)
            }
        }
    }

    /**
     * Builds the display validator: an allowed activity list, a callback run when a valid activity
     * appears, and a predicate that decides whether that activity shows this ad type.
     */
    open fun createAdValidator(adType: AdType): ActivityMatchCallback {
        val validActivities = listOf("com.google.android.gms.ads.AdActivity")

        return ActivityMatchCallback(validActivities, contextReference, { validActivity ->
            if (GamInterceptor.cachedInstanceMetadata.enabled.value) {
                GamInterceptor.extractAdFromActivity(validActivity)?.let { shownAd ->
                    shownAd.runCatching {
                        // Field "v" gives the ad's unique handle; on failure the error is logged
                        // when logging is on, the result becomes null, and nothing is stored.
                        ReflectionHelper.readField("v", this) as String?
                    }.onFailure {
                        if (Logger.isEnabled()) {
                            Log.e(
                                "Snoopy",
                                "GAMInterceptor - Impossible to extract data from ad",
                                it
                            )
                        }
                    }.getOrNull()?.let { uniqueHandle ->
                        val metaData = GamInterceptor.extractAdFromActivity(validActivity)?.let { ad ->
                            val jsonObject = ad.runCatching {
                                // Nested reflective reads of "d", "s" and "d" yield the ad's JSON;
                                // a failure or null falls back to a new empty JSONObject.
                                ReflectionHelper.readField(
                                    "d",
                                    ReflectionHelper.readField(
                                        "s",
                                        ReflectionHelper.readField("d", GamInterceptor.extractAdData(this))
                                    )
                                ) as JSONObject?
                            }.onFailure {
                                if (Logger.isEnabled()) {
                                    Log.e(
                                        "Snoopy",
                                        "GAMInterceptor - Impossible to extract data from ad",
                                        it
                                    )
                                }
                            }.getOrNull() ?: JSONObject()

                            // Adds field "B" under ad_instance_metadata; on failure the value is
                            // null, and org.json removes the key instead of storing it.
                            jsonObject.put("ad_instance_metadata", ad.runCatching {
                                ReflectionHelper.readField(
                                    "B",
                                    ReflectionHelper.readField("d", GamInterceptor.extractAdData(this))
                                ) as String?
                            }.onFailure {
                                if (Logger.isEnabled()) {
                                    Log.e(
                                        "Snoopy",
                                        "GAMInterceptor - Impossible to extract data from ad",
                                        it
                                    )
                                }
                            }.getOrNull())
                            // The JSON is serialized to a string; if the ad cannot be extracted
                            // this time, metaData falls back to an empty string.
                            jsonObject.toString()
                        } ?: ""

                        // Stored under the ad type and the handle read above.
                        GamInterceptor.storeMetadataForInstance(adType, uniqueHandle, metaData)
                    }
                }
            }
        }) { activity ->
            val mbAdType = if (GamInterceptor.cachedInstanceMetadata.enabled.value) {
                // The ad type string from the ad data is mapped: "interstitial_mb" to
                // INTERSTITIAL, "reward_mb" to REWARDED, anything else or any failure to UNKNOWN.
                GamInterceptor.extractAdFromActivity(activity)?.let {
                    it.runCatching {
                        when (GamInterceptor.extractAdType(GamInterceptor.extractAdData(this))) {
                            "interstitial_mb" -> AdType.INTERSTITIAL
                            "reward_mb" -> AdType.REWARDED
                            else -> AdType.UNKNOWN
                        }
                    }.onFailure { exception ->
                        if (Logger.isEnabled()) {
                            Log.e(
                                "Snoopy",
                                "GAMInterceptor - Impossible to extract data from ad",
                                exception
                            )
                        }
                    }.getOrNull()
                } ?: AdType.UNKNOWN
            } else {
                // With metadata disabled the result is null, so the comparison below is false.
                null
            }

            // For example, an extracted "reward_mb" matches a validator built for REWARDED but not
            // one built for INTERSTITIAL.
            mbAdType == adType
        }
    }

    /**
     * Instance form that forwards to the companion builder with this adapter.
     */
    internal fun buildAdRequest(
        isProgrammatic: Boolean = false,
        fetchOptions: FetchOptions? = null,
        mediationRequest: MediationRequest? = null
    ): AdManagerAdRequest.Builder = buildAdRequest(this, isProgrammatic, fetchOptions, mediationRequest)

    private fun readAppId(): String {
        // Asserts the application context is non-null; getCredentialsInfo checks this before
        // calling.
        val context = contextReference.applicationContext!!
        var appId = ""
        try {
            appId = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
                .metaData.getString("com.google.android.gms.ads.APPLICATION_ID", "")
        } catch (e: PackageManager.NameNotFoundException) {
            // Only a missing package is caught; it is logged, and the empty default is returned.
            Logger.error("MetaData key not found", e)
        }
        return appId
    }

    override fun getTestModeInfo(): Pair<String?, Boolean> {
        // The key is computed once after initialization and reused.
        if (isInitialized && testModeKey.isNullOrEmpty()) {
            val id = AdUtils.getHashedAndroidId(
                contextReference.applicationContext!!
            )
            testModeKey = id
        }
        // Before initialization the key is null and the flag is false; afterwards the flag tells
        // whether the key is in the shared test list.
        return Pair(testModeKey, testDeviceIds.contains(testModeKey))
    }

    override fun setTestMode(isEnabled: Boolean) {
        if (isInitialized && testModeKey.isNullOrEmpty()) {
            val id = AdUtils.getHashedAndroidId(
                contextReference.applicationContext!!
            )
            testModeKey = id
        }
        // Enabling appends the key each time, while disabling removes only its first occurrence:
        // enabling twice and disabling once leaves one copy.
        if (isEnabled && !testModeKey.isNullOrEmpty()) {
            testDeviceIds.add(testModeKey!!)
        } else {
            val indexOfId = testDeviceIds.indexOf(testModeKey)
            if (indexOfId > -1) {
                testDeviceIds.removeAt(indexOfId)
            }
        }
        // Always flagged, so the next request pushes the list as it now stands.
        testDeviceIdsDirty.set(true)
    }

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        // The future is always returned; validation failures complete it before returning, while
        // loads complete it later.
        val future = SettableFuture.create<DisplayableFetchResult>()
        val adType = fetchOptions.adType
        // Without an application context the fetch fails as INTERNAL and nothing is loaded.
        if (contextReference.applicationContext == null) {
            val fetchResult = DisplayableFetchResult(
                FetchFailure(RequestFailure.INTERNAL, "Something is wrong with FairBid")
            )
            future.set(fetchResult)
            return future
        }
        val id = fetchOptions.networkInstanceId
        // An empty ad unit id fails as CONFIGURATION_ERROR.
        if (id.isEmpty()) {
            val errorResult = DisplayableFetchResult(
                FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Ad Unit not found.")
            )
            future.set(errorResult)
            return future
        }
        when (adType) {
            AdType.BANNER -> {
                // The foreground activity is captured now, on the calling thread, before the load
                // is posted to the UI thread.
                val activity = contextReference.foregroundActivity
                if (activity != null) {
                    uiThreadExecutorService.execute {
                        loadBanner(id, activity, fetchOptions, this, future)
                    }
                } else {
                    val error = DisplayableFetchResult(
                        FetchFailure(RequestFailure.INTERNAL, "There's no activity")
                    )
                    future.set(error)
                }
            }
            // Interstitial and rewarded loads run on the UI-thread executor, and the cached ad
            // completes the future.
            AdType.INTERSTITIAL -> uiThreadExecutorService.execute {
                loadInterstitial(id, this, adType, fetchOptions, future)
            }
            AdType.REWARDED -> uiThreadExecutorService.execute {
                loadRewarded(id, this, adType, fetchOptions, future)
            }
            else -> {
                // Any other ad type fails at once as UNKNOWN, with the type in the message.
                val errorResult = DisplayableFetchResult(
                    FetchFailure(RequestFailure.UNKNOWN, "Unknown ad type - $adType")
                )
                future.set(errorResult)
            }
        }
        return future
    }
}
