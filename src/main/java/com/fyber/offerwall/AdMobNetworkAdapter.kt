/*
 * Integrates AdMob into mediation by reporting its identity, producing bidding signals, and
 * fetching banner, interstitial and rewarded ads. performNetworkFetch checks the context and
 * instance id, then hands each supported ad type to a companion loader on uiThreadExecutorService.
 * Each loader builds a cached ad and loads it either with the auction's PMN ad or with a regular
 * request. Fetch results always arrive through the SettableFuture returned at once, while
 * getProgrammaticSessionInfo instead blocks its caller until AdMob's query callback fires.
 */
package com.fyber.offerwall

import android.app.Activity
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.admob.AdMobInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.query.QueryInfo
import com.google.android.gms.ads.query.QueryInfoGenerationCallback
import java.util.EnumSet
import java.util.concurrent.CountDownLatch

class AdMobNetworkAdapter : GamAdapter(), ProgrammaticNetworkAdapter {

    override fun getAllProgrammaticAdTypeCapabilities(): EnumSet<Constants.AdType>
        = supportedAdTypes
    override fun getNetwork(): Network
        = Network.ADMOB
    override fun getIconResource(): Int
        = R.drawable.fb_ic_network_admob

    override fun getInterceptor(): AbstractInterceptor
        = AdMobInterceptor

    /**
     * Matches activities only by AdMob's ad activity class name; the first lambda hands its
     * argument to AdMobInterceptor.processAdActivity with this ad type, and the second accepts
     * only when the interceptor reports the same type, so a REWARDED validator rejects an activity
     * classified as INTERSTITIAL.
     */
    override fun createAdValidator(adType: Constants.AdType): ActivityMatchCallback {
        return ActivityMatchCallback(
            listOf("com.google.android.gms.ads.AdActivity"),
            contextReference,
            {
                AdMobInterceptor.processAdActivity(it, adType)
            },
            {
                AdMobInterceptor.getAdTypeFromActivity(it) == adType
            },
        )
    }

    /** An instance bids when the configuration makes it programmatic for an ad type AdMob bids for. */
    override fun supportsProgrammatic(instanceId: String?, request: MediationRequest): Boolean =
        allProgrammaticAdTypeCapabilities.contains(request.adType) && placementsHandler.isInstanceProgrammatic(canonicalName, instanceId)

    /**
     * Returns null when the ad type has no AdMob format or when query generation fails; otherwise
     * it returns the query string with this adapter's name and version.
     */
    override fun getProgrammaticSessionInfo(
        network: NetworkModel,
        mediationRequest: MediationRequest,
    ): ProgrammaticSessionInfo? {
        // Count of one because exactly one release happens: onSuccess, onFailure, or the
        // unsupported-format branch.
        val countdownLatch = CountDownLatch(1)
        var programmaticSessionInfo: ProgrammaticSessionInfo? = null
        // Only these three types map; any other ad type yields null and skips the query entirely.
        val adFormat = when (network.adType) {
            AdType.INTERSTITIAL -> AdFormat.INTERSTITIAL
            AdType.REWARDED -> AdFormat.REWARDED
            AdType.BANNER -> AdFormat.BANNER
            else -> null
        }

        if (adFormat != null) {
            val adRequest = buildAdRequest(
                isProgrammatic = true,
                mediationRequest = mediationRequest
            ).build()

            QueryInfo.generate(
                contextReference.applicationContext,
                adFormat,
                adRequest,
                object : QueryInfoGenerationCallback() {
                    override fun onSuccess(queryInfo: QueryInfo) {
                        // Written on the callback's thread and read after await; CountDownLatch
                        // guarantees that writes before countDown are visible after await returns.
                        programmaticSessionInfo =
                            ProgrammaticSessionInfo(
                                this@AdMobNetworkAdapter.getCanonicalName(),
                                marketingVersion,
                                queryInfo.query
                            )
                        countdownLatch.countDown()
                    }

                    // The error message is dropped, so a failed query looks the same to callers as
                    // an unsupported ad type: null.
                    override fun onFailure(errorMessage: String) {
                        countdownLatch.countDown()
                    }
                }
            )
        } else {
            // Unsupported ad format: there is no query to wait for
            countdownLatch.countDown()
        }
        // Waits with no timeout, so this returns only once one of the callbacks has run.
        countdownLatch.await()

        return programmaticSessionInfo
    }

    /**
     * Configuration and ad-type errors complete the future before it is returned; supported types
     * complete it later from the UI-thread loaders.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val future = SettableFuture.create<DisplayableFetchResult>()
        val adType = fetchOptions.adType
        // No application context gives an INTERNAL failure without attempting any load.
        if (contextReference.applicationContext == null) {
            val fetchFailure = FetchFailure(RequestFailure.INTERNAL, "Something is wrong with FairBid")
            future.set(
                DisplayableFetchResult(fetchFailure)
            )
            return future
        }

        val networkInstanceId = fetchOptions.networkInstanceId
        // An empty instance id means there is no ad unit to load, reported as CONFIGURATION_ERROR.
        if (networkInstanceId.isEmpty()) {
            val fetchFailure = FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Ad Unit not found.")
            future.set(
                DisplayableFetchResult(fetchFailure)
            )
            return future
        }

        when (adType) {
            AdType.BANNER -> {
                // The banner needs the foreground activity, read here before the work moves to the
                // UI thread; with none, the fetch fails as INTERNAL.
                val activity = contextReference.foregroundActivity
                if (activity != null) {
                    uiThreadExecutorService.execute {
                        loadBanner(networkInstanceId, activity, fetchOptions, this@AdMobNetworkAdapter, future)
                    }
                } else {
                    FetchFailure(
                        RequestFailure.INTERNAL,
                        "There's no activity"
                    ).let {
                        future.set(
                            DisplayableFetchResult(it)
                        )
                    }
                }
            }

            AdType.INTERSTITIAL -> {
                // Inside this lambda `this` is still the adapter, because a Kotlin lambda has no
                // receiver of its own.
                uiThreadExecutorService.execute {
                    loadInterstitial(networkInstanceId, this, adType, fetchOptions, future)
                }
            }

            AdType.REWARDED -> {
                uiThreadExecutorService.execute {
                    loadRewarded(networkInstanceId, this, adType, fetchOptions, future)
                }
            }

            else -> {
                // Any ad type besides banner, interstitial and rewarded fails as UNKNOWN, with the
                // type named in the message.
                FetchFailure(
                    RequestFailure.UNKNOWN,
                    "Unknown ad type - $adType"
                ).let {
                    future.set(
                        DisplayableFetchResult(it)
                    )
                }
            }
        }
        return future
    }

    /**
     * Loaders called by performNetworkFetch on uiThreadExecutorService; each completes the given
     * future through its cached ad's load or loadPmn.
     */
    companion object {

        fun loadBanner(
            networkInstanceId: String,
            activity: Activity,
            fetchOptions: FetchOptions,
            networkAdapter: AdMobNetworkAdapter,
            future: SettableFuture<DisplayableFetchResult>
        ) {

            val internalBannerOptions = fetchOptions.internalBannerOptions

            // Built with billable-impression callback support, as are the rewarded and
            // interstitial ads below.
            val cachedBannerAd = AdMobCachedBannerAd(
                networkInstanceId,
                activity,
                internalBannerOptions,
                networkAdapter.screenUtils,
                networkAdapter.uiThreadExecutorService,
                AdDisplay.newBuilder().supportsBillableImpressionCallback(true).build()
            )

            // A PMN ad from the auction selects a programmatic request and loadPmn; with no PMN ad
            // a regular request and load are used.
            fetchOptions.pmnAd?.let { pmnAd ->
                val pmnAdRequest = networkAdapter.buildAdRequest(
                    isProgrammatic = true,
                    fetchOptions = fetchOptions
                )
                cachedBannerAd.loadPmn(pmnAdRequest, pmnAd, future)
            } ?: run {
                // isProgrammatic is not passed here, so buildAdRequest uses its default.
                val adRequest = networkAdapter.buildAdRequest(
                    fetchOptions = fetchOptions
                )
                cachedBannerAd.load(adRequest, future)
            }
        }

        fun loadRewarded(
            networkInstanceId: String,
            networkAdapter: AdMobNetworkAdapter,
            adType: AdType,
            fetchOptions: FetchOptions,
            future: SettableFuture<DisplayableFetchResult>
        ) {
            // Gets the adapter, the interceptor and a validator for this ad type so the displayed
            // activity can be matched to it.
            val cachedRewardedAd = AdMobCachedRewardedAd(
                networkInstanceId,
                networkAdapter.contextReference,
                networkAdapter.uiThreadExecutorService,
                networkAdapter.createAdValidator(adType),
                networkAdapter,
                AdMobInterceptor,
                AdDisplay.newBuilder().supportsBillableImpressionCallback(true).build()
            )

            // Same PMN-or-regular choice as the banner path, passing the request builder by name.
            fetchOptions.pmnAd?.let { pmnAd ->
                cachedRewardedAd.loadPmn(
                    adRequestBuilder = networkAdapter.buildAdRequest(
                        isProgrammatic = true,
                        fetchOptions = fetchOptions
                    ),
                    pmnAd = pmnAd,
                    fetchResult = future
                )
            } ?: run {
                cachedRewardedAd.load(
                    adRequestBuilder = networkAdapter.buildAdRequest(
                        fetchOptions = fetchOptions,
                    ),
                    fetchResult = future
                )
            }
        }

        fun loadInterstitial(
            networkInstanceId: String,
            networkAdapter: AdMobNetworkAdapter,
            adType: AdType,
            fetchOptions: FetchOptions,
            future: SettableFuture<DisplayableFetchResult>
        ) {
            // Built like the rewarded ad, with its own validator for the interstitial ad type.
            val cachedInterstitialAd = AdMobCachedInterstitialAd(
                networkInstanceId,
                networkAdapter.contextReference,
                networkAdapter.uiThreadExecutorService,
                networkAdapter.createAdValidator(adType),
                networkAdapter,
                AdMobInterceptor,
                AdDisplay.newBuilder().supportsBillableImpressionCallback(true).build()
            )

            // A PMN ad loads with a programmatic request; otherwise a regular request is used.
            fetchOptions.pmnAd?.let { pmnAd ->
                cachedInterstitialAd.loadPmn(
                    adRequestBuilder = networkAdapter.buildAdRequest(
                        isProgrammatic = true,
                        fetchOptions = fetchOptions
                    ),
                    pmnAd = pmnAd,
                    fetchResult = future
                )
            } ?: run {
                cachedInterstitialAd.load(
                    adRequestBuilder = networkAdapter.buildAdRequest(
                        fetchOptions = fetchOptions
                    ),
                    fetchResult = future
                )
            }
        }
    }
}
