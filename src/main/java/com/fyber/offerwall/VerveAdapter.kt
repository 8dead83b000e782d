/*
 * Mediation adapter for the Verve network on top of HyBid. onInit stops early when no app token is
 * configured. onStart starts HyBid asynchronously and completes adapterStarted from HyBid's
 * callback. A fetch checks the zone id and context, builds the banner or rewarded ad on the UI
 * thread, and relays that ad's future into the one it returned. For bidding, the adapter reports
 * the network name, the app token and HyBid's signal data.
 */
package com.fyber.offerwall

import android.Manifest
import android.app.Application
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants.AdType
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
import net.pubnative.lite.sdk.HyBid
import java.util.EnumSet

/**
 * Verve (HyBid): starts the SDK with the configured app token, and loads rewarded ads and banners of a zone, from the
 * zone or from the winning bid's markup; it bids with HyBid's signal.
 */
class VerveAdapter : NetworkAdapter(), ProgrammaticNetworkAdapter {
    /**
     * One wrapper is shared by every fetch of this adapter, and each banner and rewarded ad is
     * given it to build its HyBid objects.
     */
    private val apiWrapper = VerveSdkApiWrapper()

    override fun getNetwork() = Network.VERVE

    override fun getIconResource() = R.drawable.fb_ic_network_verve

    override fun getInstanceNameResource() = R.string.fb_ts_network_instance_zone_id

    override fun getMarketingVersion(): String = HyBid.getHyBidVersion()

    override fun getMinimumSupportedVersion() = "2.0.0"

    override fun getPermissions() = listOf(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET)

    override fun getActivities() = emptyList<String>()

    /**
     * The adapter counts as on board only when the HyBid class can be found at run time.
     */
    override fun isOnBoard() = Utils.classExists("net.pubnative.lite.sdk.HyBid")

    /**
     * The app token is the only credential; onInit also checks it.
     */
    override fun areCredentialsAvailable() = !isConfigEmpty(APP_TOKEN_KEY)

    override fun getCredentialsInfo() = listOf("App Token: ${configuration.getValue(APP_TOKEN_KEY)}")

    override fun getAllAdTypeCapabilities(): EnumSet<AdType> = EnumSet.of(AdType.REWARDED, AdType.BANNER)

    /**
     * Programmatic fetches are offered for the same two types as waterfall fetches, REWARDED and
     * BANNER.
     */
    override fun getAllProgrammaticAdTypeCapabilities(): EnumSet<AdType> = allAdTypeCapabilities

    /**
     * onStart returns before HyBid answers, and adapterStarted is completed later from HyBid's
     * callback.
     */
    override fun isAdapterStartAsync() = true

    /**
     * A missing token throws NOT_CONFIGURED here, so the code never reaches HyBid.initialize.
     */
    override fun onInit() {
        if (!areCredentialsAvailable()) {
            throw AdapterException(AdapterErrorCode.NOT_CONFIGURED, "Verve App Token not found")
        }
    }

    override fun onStart() {
        // HyBid is started with an Application. When the application context is not one, or is
        // null, the start future fails with START_FAILED and HyBid is not called.
        val application = contextReference.applicationContext as? Application
            ?: return run { adapterStarted.setException(AdapterException(AdapterErrorCode.START_FAILED, "No application to start Verve")) }
        // The callback's flag alone decides the start outcome: true sets adapterStarted to true,
        // and false fails it with START_FAILED.
        HyBid.initialize(configuration.getValue(APP_TOKEN_KEY), application) { success ->
            if (success) {
                adapterStarted.set(true)
            } else {
                adapterStarted.setException(AdapterException(AdapterErrorCode.START_FAILED, "HyBid failed to start"))
            }
        }
    }

    override fun muteAdsOnStart(muteAds: Boolean) {
        // un-used
    }

    /**
     * Only 0 (deny) and 1 (grant) reach HyBid. Any other value, such as -1, makes no consent call.
     */
    override fun setGdprConsent(hasConsent: Int) {
        when (hasConsent) {
            0 -> HyBid.getUserDataManager().denyConsent()
            1 -> HyBid.getUserDataManager().grantConsent()
        }
    }

    /**
     * The instance id is not consulted. Any request whose ad type is REWARDED or BANNER returns
     * true, and an interstitial request returns false.
     */
    override fun supportsProgrammatic(instanceId: String?, request: MediationRequest) =
        allProgrammaticAdTypeCapabilities.contains(request.adType)

    override fun getProgrammaticSessionInfo(network: NetworkModel, mediationRequest: MediationRequest) =
        ProgrammaticSessionInfo(network.name, configuration.getValue(APP_TOKEN_KEY), HyBid.getCustomRequestSignalData())

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        // This future is made up front. Each path sets it once: either right here on a
        // configuration or ad-type failure, or later by relaying the ad's own fetch future.
        val result = SettableFuture.create<DisplayableFetchResult>()
        val zoneId = fetchOptions.networkInstanceId
        val context = contextReference.applicationContext
        // An empty zone id or a null application context fails at once with CONFIGURATION_ERROR,
        // before any work is queued on the UI thread.
        if (zoneId.isEmpty() || context == null) {
            result.set(DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No zone id or no context")))
            return result
        }
        // The ads are made on the UI thread, where HyBid answers, so their listeners know them before any answer.
        val load: () -> SettableFuture<DisplayableFetchResult> = when (fetchOptions.adType) {
            // Banners also take the app token and the UI executor. The lambda only describes how
            // to build the ad, and it runs later on the UI thread.
            AdType.BANNER -> {
                { VerveCachedBannerAd(apiWrapper, context, zoneId, configuration.getValue(APP_TOKEN_KEY), uiThreadExecutorService).fetch(fetchOptions) }
            }
            // Rewarded ads get the bid's markup when pmnAd is set and null otherwise, plus a fresh
            // AdDisplay of their own.
            AdType.REWARDED -> {
                { VerveRewardedAd(apiWrapper, context, zoneId, fetchOptions.pmnAd?.markup, AdDisplay.newBuilder().build()).fetchFuture }
            }
            else -> {
                // Any other ad type fails with UNSUPPORTED_AD_TYPE and returns without queueing
                // UI-thread work.
                result.set(DisplayableFetchResult(FetchFailure(RequestFailure.UNSUPPORTED_AD_TYPE, "Unknown ad type - ${fetchOptions.adType}")))
                return result
            }
        }
        // The chosen lambda runs on the UI thread. A listener copies its future's result into
        // result, running directly (Runnable::run) on whichever thread completes the future; the
        // listener's second value is ignored.
        uiThreadExecutorService.execute { load().addListener({ fetched, _ -> result.set(fetched) }, Runnable::run) }
        return result
    }

    private companion object {
        /**
         * This key is read for start, for the credentials info and for the programmatic session
         * info.
         */
        const val APP_TOKEN_KEY = "app_token"
    }
}
