/*
 * Start is asynchronous: onInit rejects missing credentials, and onStart hands the app id and key
 * to Mintegral's init, whose listener completes or fails adapterStarted. Each fetch builds a fresh
 * cached ad with its own display and the current mute value. It returns a future that the ad's
 * listeners settle later, and banners are created on the UI thread executor. A fetch carrying a
 * programmatic ad loads from that ad's markup as a bid token; otherwise a plain load runs. A mute
 * change is only stored, so it reaches ads fetched afterwards.
 */
package com.fyber.offerwall

import android.Manifest
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.mintegral.MintegralInterceptor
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
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R
import com.mbridge.msdk.mbbid.out.BidManager
import com.mbridge.msdk.out.MBBannerView
import com.mbridge.msdk.out.MBConfiguration
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.mbridge.msdk.out.SDKInitStatusListener
import java.util.EnumSet

/**
 * Mintegral: starts the SDK with the configured app id and key, and loads interstitials, rewarded videos and banners
 * of a unit, plainly or from the winning bid's token; it bids with Mintegral's buyer id.
 */
class MintegralAdapter : NetworkAdapter(), ProgrammaticNetworkAdapter {
    /**
     * Holds Mintegral's own mute value rather than a boolean; it starts unmuted, and each fetch
     * passes it to the ad it builds.
     */
    private var muteVideo = NOT_MUTED

    override fun getNetwork() = Network.MINTEGRAL

    override fun getIconResource() = R.drawable.fb_ic_network_mintegral

    override fun getInstanceNameResource() = R.string.fb_ts_network_instance_unit_id

    override fun getInterceptor(): AbstractInterceptor = MintegralInterceptor

    override fun getMarketingVersion(): String = MBConfiguration.SDK_VERSION

    override fun getMinimumSupportedVersion() = "16.0.0"

    override fun getPermissions() = listOf(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET)

    override fun getActivities() = emptyList<String>()

    override fun isOnBoard() = Utils.classExists("com.mbridge.msdk.out.MBridgeSDKFactory")

    /**
     * Both the app id and the app key must be present; onInit throws NOT_CONFIGURED without them.
     */
    override fun areCredentialsAvailable() = !isConfigEmpty(APP_ID_KEY) && !isConfigEmpty(APP_KEY_KEY)

    override fun getCredentialsInfo() =
        listOf("App ID: ${configuration.getValue(APP_ID_KEY)}", "App Key: ${configuration.getValue(APP_KEY_KEY)}")

    override fun getAllAdTypeCapabilities(): EnumSet<AdType> = EnumSet.of(AdType.INTERSTITIAL, AdType.REWARDED, AdType.BANNER)

    /**
     * Programmatic loads cover the same three ad types as plain loads.
     */
    override fun getAllProgrammaticAdTypeCapabilities(): EnumSet<AdType> = allAdTypeCapabilities

    /**
     * Start ends when Mintegral's init listener settles adapterStarted, not when onStart returns.
     */
    override fun isAdapterStartAsync() = true

    override fun onInit() {
        if (!areCredentialsAvailable()) {
            throw AdapterException(AdapterErrorCode.NOT_CONFIGURED, "Mintegral App ID or App Key not found")
        }
    }

    override fun onStart() {
        val sdk = MBridgeSDKFactory.getMBridgeSDK()
        val credentials = sdk.getMBConfigurationMap(configuration.getValue(APP_ID_KEY), configuration.getValue(APP_KEY_KEY))
        sdk.init(credentials, contextReference.applicationContext, object : SDKInitStatusListener {
            override fun onInitSuccess() {
                adapterStarted.set(true)
            }

            override fun onInitFail(errorMessage: String?) {
                Logger.debug("MintegralAdapter - Network initialization failed - $errorMessage")
                adapterStarted.setException(AdapterException(AdapterErrorCode.START_FAILED, "Mintegral failed to start: $errorMessage"))
            }
        })
    }

    override fun muteAdsOnStart(muteAds: Boolean) {
        muteVideo = if (muteAds) MUTED else NOT_MUTED
    }

    override fun setGdprConsent(hasConsent: Int) {
        // Only 0 and 1 are consent values.
        if (hasConsent == 0 || hasConsent == 1) {
            // A value such as -1 sends nothing, so Mintegral keeps whatever consent it already
            // had.
            MBridgeSDKFactory.getMBridgeSDK().setConsentStatus(contextReference.applicationContext, hasConsent)
        }
    }

    /**
     * Decided by ad type alone; the instance id is not consulted.
     */
    override fun supportsProgrammatic(instanceId: String?, request: MediationRequest) =
        allProgrammaticAdTypeCapabilities.contains(request.adType)

    /**
     * The bid session carries the network name, the app id and Mintegral's buyer id for this app.
     */
    override fun getProgrammaticSessionInfo(network: NetworkModel, mediationRequest: MediationRequest) =
        ProgrammaticSessionInfo(network.name, configuration.getValue(APP_ID_KEY), BidManager.getBuyerUid(contextReference.applicationContext))

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val result = SettableFuture.create<DisplayableFetchResult>()
        val unitId = fetchOptions.networkInstanceId
        val context = contextReference.applicationContext
        // Without a unit id or an application context no ad can be built, so the future is settled
        // at once with a configuration error.
        if (unitId.isEmpty() || context == null) {
            result.set(DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No unit id or no context")))
            return result
        }
        // An auction winner brings its bid token as markup.
        val bidToken = fetchOptions.pmnAd?.let { it.markup.orEmpty() }
        // bidToken is null only for a plain fetch; a programmatic ad with no markup gives an empty
        // token, which still takes the bid path.
        when (fetchOptions.adType) {
            AdType.INTERSTITIAL ->
                MintegralCachedInterstitialAd(context, unitId, muteVideo, MintegralInterceptor, AdDisplay.newBuilder().build())
                    .load(bidToken, result)
            AdType.REWARDED ->
                MintegralCachedRewardedAd(context, unitId, muteVideo, MintegralInterceptor, AdDisplay.newBuilder().build())
                    .load(bidToken, result)
            AdType.BANNER -> {
                val ad = MintegralCachedBannerAd(unitId, contextReference, screenUtils, MintegralInterceptor, AdDisplay.newBuilder().build())
                // The banner view is created, set up and loaded inside the UI executor task, which
                // may run after this method has returned the future;
                // MintegralCachedBannerAdListener settles it.
                uiThreadExecutorService.execute {
                    ad.bannerView = MBBannerView(context).apply {
                        init(ad.bannerSize, null, unitId)
                        setBannerAdListener(MintegralCachedBannerAdListener(ad, result))
                        if (bidToken == null) load() else loadFromBid(bidToken)
                    }
                }
            }
            else -> result.set(DisplayableFetchResult(FetchFailure(RequestFailure.UNSUPPORTED_AD_TYPE, "Unknown ad type - ${fetchOptions.adType}")))
        }
        // For the three supported types the future is still open here.
        return result
    }

    private companion object {
        const val APP_ID_KEY = "app_id"
        const val APP_KEY_KEY = "app_key"

        // Mintegral's mute values
        const val MUTED = 1
        const val NOT_MUTED = 2
    }
}
