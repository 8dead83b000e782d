/*
 * Connects the marketplace bridge to the mediation framework's NetworkAdapter contract.
 * Construction initializes one MarketplaceBridge, which is then shared by muting and by each ad
 * built during a fetch. A fetch reads the auction response and placement id from the fetch options
 * and picks a cached ad class by ad type. That ad is handed the future along with the auction JSON
 * and headers. Missing input or an UNKNOWN ad type resolves the future at once with an internal
 * fetch failure.
 */
package com.fyber.offerwall

import android.Manifest
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.user.UserInfo
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge
import java.util.EnumSet

class MarketplaceAdapter(
    contextRef: ContextReference,
    appId: String,
    fairBidSdkVersion: String,
    loggingEnabled: Boolean
) : NetworkAdapter() {
    /**
     * JvmField exposes the bridge to Java callers as a plain public field rather than through a
     * getter.
     */
    @JvmField
    val marketplaceBridge: MarketplaceBridge

    /**
     * Runs on every construction, including through the secondary constructor, which delegates to
     * the primary one.
     */
    init {
        marketplaceBridge = MarketplaceBridge.initialize(
            contextRef.applicationContext,
            appId,
            fairBidSdkVersion,
            loggingEnabled
        )
    }

    /**
     * UNKNOWN is left out here, and performNetworkFetch turns it into a fetch failure.
     */
    override fun getAllAdTypeCapabilities(): EnumSet<Constants.AdType> {
        return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED, Constants.AdType.BANNER)
    }

    /**
     * No credentials are listed, yet areCredentialsAvailable reports true unconditionally.
     */
    override fun getCredentialsInfo(): List<String> = emptyList()

    override fun getIconResource(): Int {
        return R.drawable.fb_dt_turbine
    }

    override fun getMarketingVersion(): String {
        return MarketplaceBridge.getVersion()
    }

    override fun getNetwork(): Network {
        return Network.FYBERMARKETPLACE
    }

    override fun getPermissions(): List<String> {
        return listOf(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET)
    }


    override fun muteAdsOnStart(shouldMuteAds: Boolean) {
        marketplaceBridge.setMuted(shouldMuteAds)
    }

    /**
     * The child flag is set only when UserInfo reports a child, and nothing here clears it for
     * other users.
     */
    override fun onInit() {
        Logger.debug("MarketplaceAdapter - Initializing DT Exchange...")
        if (UserInfo.isChild()) {
            Logger.debug("MarketplaceAdapter - The user is age restricted - calling MarketplaceBridge.currentAudienceIsAChild()…")
            Logger.debug("MarketplaceAdapter - setting COPPA flag with the value of true")
            MarketplaceBridge.currentAudienceIsAChild()
        }
    }

    override fun areCredentialsAvailable(): Boolean {
        return true
    }

    override fun getMinimumSupportedVersion(): String {
        return "8.1.0"
    }

    override fun isMRECSupported(): Boolean {
        return true
    }

    override fun isOnBoard(): Boolean {
        return true
    }

    override fun onStart() {
        // do nothing
    }

    override fun setGdprConsent(gdprTc: Int) {
    }

    /**
     * onInit sets up the start, while onStart itself has no work to do.
     */
    override fun shouldStartOnInit(): Boolean {
        return true
    }

    override fun getActivities(): List<String>? = listOf(
        "com.fyber.inneractive.sdk.activities.InneractiveInternalBrowserActivity",
        "com.fyber.inneractive.sdk.activities.InneractiveRichMediaVideoPlayerActivityCore",
        "com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity"
        )

    /**
     * Supplies a fixed SDK version string and the logger's state at construction time.
     */
    constructor(contextRef: ContextReference, appId: String) : this(
        contextRef,
        appId,
        "3.41.2",
        Logger.isEnabled()
    )

    /**
     * Returns the future right away; the chosen ad's load call, or one of the failure branches, is
     * what resolves it.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val fetchResult = SettableFuture.create<DisplayableFetchResult>()
        val marketplaceAuctionResponse = fetchOptions.getMarketplaceAuctionResponse()
        val placement = fetchOptions.placement
        val id = placement?.id?.toString()
        var marketplaceAd: MarketplaceAd? = null
        // The placement id is checked first, so if both inputs are missing the message names the
        // placement.
        if (marketplaceAuctionResponse == null || id == null) {
            val errorMessage =
                if (id == null) "Missing placement in the fetch options"
                else "Missing auction response"

            val fetchFailure = FetchFailure(
                RequestFailure.INTERNAL,
                errorMessage
            )
            fetchResult.set(DisplayableFetchResult(fetchFailure))
        } else {
            val json = marketplaceAuctionResponse.json
            val headers = marketplaceAuctionResponse.headers
            when (fetchOptions.adType) {
                Constants.AdType.INTERSTITIAL ->
                    marketplaceAd = MarketplaceCachedInterstitialAd(
                        contextReference,
                        id,
                        marketplaceBridge,
                        AdDisplay.newBuilder().build()
                    )

                Constants.AdType.REWARDED ->
                    marketplaceAd = MarketplaceCachedRewardedAd(
                        contextReference,
                        id,
                        marketplaceBridge,
                        AdDisplay.newBuilder().build()
                    )

                // Banners also receive the UI-thread executor, which the full-screen ad types do
                // not take.
                Constants.AdType.BANNER ->
                    marketplaceAd = MarketplaceCachedBannerAd(
                        contextReference,
                        uiThreadExecutorService,
                        id,
                        marketplaceBridge,
                        AdDisplay.newBuilder().build()
                    )

                // This branch resolves the future directly and leaves marketplaceAd null, so the
                // later load call is skipped.
                Constants.AdType.UNKNOWN -> {
                    val errorMessage =
                        "fetch for marketplace adapter called for an UNKNOWN ad format. This should never happen™ and it's probably a 🐞"
                    Logger.error("MarketplaceAdapter - $errorMessage")
                    fetchResult.set(DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.INTERNAL,
                            errorMessage
                        )
                    ))
                }
            }
            // The safe call makes this a no-op after the UNKNOWN branch; for the other ad types
            // the ad reports success or failure through fetchResult.
            marketplaceAd?.load(fetchResult, json, headers)
        }
        return fetchResult
    }
}
