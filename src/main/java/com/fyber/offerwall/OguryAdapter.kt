/*
 * Connects the Ogury SDK to the mediation layer as a network adapter. onInit reads and checks the
 * asset key. onStart builds the Ogury configuration from that key, applies the child-privacy flag
 * and starts the SDK. performNetworkFetch creates an interstitial, rewarded or banner ad object
 * and gives a listener the returned future to complete. The testModeEnabled flag is set through
 * setTestMode and read on each fetch to decide whether ad unit ids get a _test suffix.
 */
package com.fyber.offerwall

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
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.user.UserInfo
import com.ogury.cm.OguryChoiceManagerExternal
import com.ogury.ed.OguryBannerAdSize
import com.ogury.sdk.Ogury
import com.ogury.sdk.OguryConfiguration
import java.util.EnumSet
import java.util.concurrent.atomic.AtomicBoolean

class OguryAdapter : NetworkAdapter() {

    /**
     * Filled by onInit from the asset_key configuration value. onStart passes it to the Ogury
     * configuration builder, so onInit must run first.
     */
    var assetKey: String? = null
    /**
     * Atomic so that a value set through setTestMode is seen by fetches on other threads. It is
     * read once per fetch when the ad unit id is built.
     */
    val testModeEnabled = AtomicBoolean(false)

    override fun areCredentialsAvailable(): Boolean {
        return !isConfigEmpty("asset_key")
    }

    override fun getAdapterDisabledReason(): AdapterDisabledReason? {
        // Checks for the SDK by class name, so a missing dependency disables the adapter instead
        // of failing on first use of an Ogury class.
        if (!Utils.classExists("com.ogury.sdk.Ogury")) {
            Logger.error("OguryAdapter - $canonicalName not 'on board': class com.ogury.sdk.Ogury not found in the class path. Make sure you've declared the Ogury dependency.")
            return AdapterDisabledReason.SDK_NOT_INTEGRATED
        }

        return null
    }

    override fun getAllAdTypeCapabilities(): EnumSet<Constants.AdType> = EnumSet.of(
        Constants.AdType.INTERSTITIAL,
        Constants.AdType.REWARDED,
        Constants.AdType.BANNER
    )

    override fun getCredentialsInfo(): List<String> {
        return listOf("Asset key: $assetKey")
    }

    override fun getIconResource(): Int {
        return R.drawable.fb_ic_network_ogury
    }

    override fun getInstanceNameResource(): Int {
        return R.string.fb_ts_network_instance_ad_unit_id
    }

    override fun getMarketingVersion(): String {
        return Ogury.getSdkVersion().toString()
    }

    override fun getNetwork(): Network {
        return Network.OGURY
    }

    override fun getTestModeInfo(): Pair<String, Boolean> {
        return "Appending _test to Ad Unit IDs" to testModeEnabled.get()
    }

    /**
     * On board exactly when getAdapterDisabledReason finds no reason, that is, when the Ogury SDK
     * class is on the class path.
     */
    override fun isOnBoard(): Boolean = getAdapterDisabledReason() == null

    @Throws(AdapterException::class)
    override fun onInit() {
        assetKey = getConfiguration().getValue("asset_key")

        // A missing asset key and an empty one both stop initialization with NOT_CONFIGURED.
        if (assetKey.isNullOrEmpty()) {
            throw AdapterException(
                AdapterErrorCode.NOT_CONFIGURED,
                "Ogury's asset key is not present."
            )
        }
    }

    override fun onStart() {
        val oguryConfiguration = OguryConfiguration.Builder(
            contextReference.applicationContext,
            assetKey
        )
            .putMonitoringInfo(
                "fyber_fairbid_mediation_version",
                "3.41.2"
            )
            .build()

        // The audience counts as minor when the advertising id is disabled or the user is marked
        // as a child. The flag is applied before Ogury.start, so it is already in place when the
        // SDK starts.
        val isMinorAudience = isAdvertisingIdDisabled || UserInfo.isChild()
        Logger.debug("OguryAdapter - setting COPPA flag with the value of ${isMinorAudience.toString()}")
        // Passes 2 for a minor audience and 1 otherwise.
        val coppaSetting = if (isMinorAudience) 2 else 1
        Ogury.applyChildPrivacy(coppaSetting)

        Ogury.start(oguryConfiguration)
    }

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        // Returned right away. The early checks and the unsupported-type branch set it
        // synchronously; otherwise the listener attached below completes it when loading ends.
        val resultFuture = SettableFuture.create<DisplayableFetchResult>()

        val context = contextReference.applicationContext
        if (context == null) {
            resultFuture.set(DisplayableFetchResult(FetchFailure(RequestFailure.INTERNAL, "No Activity")))
            return resultFuture
        }

        // An empty instance id fails the fetch with CONFIGURATION_ERROR before any ad object is
        // created.
        if (fetchOptions.networkInstanceId.isEmpty()) {
            resultFuture.set(DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR, "There's no ${context.getString(R.string.fb_ts_network_instance_ad_unit_id)} defined for this request")))
            return resultFuture
        }

        when (fetchOptions.adType) {
            Constants.AdType.INTERSTITIAL -> {
                // In test mode an instance id such as abc becomes abc_test; otherwise it is used
                // unchanged. Each ad type repeats this rule.
                val adUnit = if (testModeEnabled.get()) fetchOptions.networkInstanceId + "_test" else fetchOptions.networkInstanceId

                val ad = OguryInterstitialNetworkAd(adUnit, contextReference, AdDisplay.newBuilder().build())
                Logger.debug("OguryCachedInterstitialAd - load() called")

                // The listener is attached before load() so that it receives the load outcome and
                // can complete resultFuture with this ad.
                ad.ogury.value.setListener(OguryInterstitialListener(resultFuture, ad))
                ad.ogury.value.load()
            }
            Constants.AdType.REWARDED -> {
                val adUnit = if (testModeEnabled.get()) fetchOptions.networkInstanceId + "_test" else fetchOptions.networkInstanceId

                val ad = OguryOptinVideoPlacement(adUnit, contextReference, AdDisplay.newBuilder().build())
                Logger.debug("OguryCachedRewardedAd - load() called")

                ad.adInstance.value.setListener(OguryRewardedAdListener(resultFuture, ad))
                ad.adInstance.value.load()
            }
            Constants.AdType.BANNER -> {
                val adUnit = if (testModeEnabled.get()) fetchOptions.networkInstanceId + "_test" else fetchOptions.networkInstanceId

                val ad = OguryBannerAd(adUnit, contextReference, AdDisplay.newBuilder().build())
                Logger.debug("OguryCachedBannerAd - load() called")

                ad.oguryBannerView.value.setAdUnit(ad.adUnitId)
                ad.oguryBannerView.value.setListener(OguryCachedBannerListener(resultFuture, ad))
                // Every banner load requests the fixed 320x50 small banner size.
                ad.oguryBannerView.value.setAdSize(OguryBannerAdSize.SMALL_BANNER_320x50)
                ad.oguryBannerView.value.loadAd()
            }
            else -> {
                // Any other ad type fails at once with INTERNAL and starts no load.
                resultFuture.set(DisplayableFetchResult(FetchFailure(RequestFailure.INTERNAL, "Ad type ${fetchOptions.adType} is not supported")))
            }
        }

        return resultFuture
    }

    override fun setGdprConsent(consentStatus: Int) {
        // Status 0 maps to FALSE, 1 maps to TRUE, and any other value maps to UNDEFINED.
        val integrationStatus = when (consentStatus) {
            0 -> TriState.FALSE
            1 -> TriState.TRUE
            else -> TriState.UNDEFINED
        }

        val oguryConsent = integrationStatus.booleanValue
        // Consent is passed to Ogury only when booleanValue is non-null; otherwise the Ogury
        // consent setting is left untouched.
        if (oguryConsent != null) {
            OguryChoiceManagerExternal.setConsent(
                oguryConsent,
                "CUSTOM"
            )
        }
    }

    override fun setTestMode(testModeEnabled: Boolean) {
        // Only fetches that start after this call are affected, because each fetch reads the flag
        // when it builds the ad unit id.
        this.testModeEnabled.getAndSet(testModeEnabled)
    }

    override fun getPermissions(): List<String> = listOf(
        "android.permission.INTERNET",
        "android.permission.ACCESS_NETWORK_STATE"
    )

    override fun getActivities(): List<String> = listOf(
        "io.presage.interstitial.ui.InterstitialActivity",
        "io.presage.interstitial.ui.InterstitialAndroid8TransparentActivity",
        "io.presage.interstitial.ui.InterstitialAndroid8RotableActivity",
        "io.presage.mraid.browser.ShortcutActivity",
        "io.presage.mraid.browser.Android8AndLaterShortcutActivity"
    )

    override fun getMinimumSupportedVersion(): String = "5.2.0"

    override fun muteAdsOnStart(mute: Boolean) {
        // do nothing
    }

    override fun hasTestMode(): Boolean = true
}
