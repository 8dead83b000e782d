/*
 * Connects the IronSource demand-only SDK to the mediation adapter framework. Start is
 * asynchronous: onStart posts initIronSource to the UI-thread executor. That call sets consent and
 * COPPA metadata, initializes the SDK for rewarded, interstitial and banner units, creates and
 * registers the shared listeners, and only then marks adapterStarted true. performNetworkFetch
 * hands those listeners to every interstitial and rewarded cached ad, so it depends on init having
 * finished. Each fetch returns a future that is failed at once or completed later by the cached
 * ad's load.
 */
package com.fyber.offerwall

import android.app.Activity
import android.content.Context
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor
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
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceLoggerManager
import com.ironsource.mediationsdk.utils.IronSourceUtils
import java.util.EnumSet
import java.util.Locale

class IronSourceAdapter : NetworkAdapter() {

    /**
     * Assigned only in initIronSource, and each interstitial or rewarded cached ad gets this same
     * instance. Reading these before init throws UninitializedPropertyAccessException.
     */
    lateinit var interstitialListener: IronSourceInterstitialListener
    lateinit var rewardedListener: IronSourceRewardedListener

    /**
     * This is the same "app_id" key that onInit validates and initIronSource passes to the SDK as
     * the app key.
     */
    override fun areCredentialsAvailable(): Boolean =
        !isConfigEmpty("app_id")

    override fun setGdprConsent(gdprConsent: Int) {
        Logger.debug(
            String.format(
                Locale.ENGLISH,
                "IronSource SDK v%s called with gdprConsent = %s",
                IronSourceUtils.getSDKVersion(),
                gdprConsent
            )
        )
        // Only 0 and 1 change IronSource consent; any other value leaves the SDK's consent state
        // as it was.
        when (gdprConsent) {
            0 -> IronSource.setConsent(false)
            1 -> IronSource.setConsent(true)
        }
    }

    override fun cpraOptOut(cpraOptOut: Boolean) {
        super.cpraOptOut(cpraOptOut)
        // Passes the opt-out to the SDK as the string "true" or "false" under do_not_sell, after
        // the base class has handled it.
        IronSource.setMetaData("do_not_sell", cpraOptOut.toString())
    }

    override fun getMarketingVersion(): String = IronSourceUtils.getSDKVersion()

    override fun getInterceptor(): AbstractInterceptor = IronSourceInterceptor

    override fun muteAdsOnStart(mute: Boolean) {
        // Not supported
    }

    override fun onStart() {
        val foregroundActivity = contextReference.foregroundActivity
        val applicationContext = contextReference.applicationContext
        // Init needs both values: the activity for IronSource.onResume and the context for
        // initISDemandOnly. If either is missing, start is marked failed without touching the SDK.
        if (foregroundActivity != null && applicationContext != null) {
            // The result is reported later, because adapterStarted is set only at the end of
            // initIronSource. This matches isAdapterStartAsync returning true.
            uiThreadExecutorService.execute { initIronSource(this, foregroundActivity, applicationContext) }
        } else {
            // Fail
            adapterStarted.set(false)
        }
    }

    override fun getPermissions(): List<String> = listOf(
            "android.permission.INTERNET",
            "android.permission.ACCESS_NETWORK_STATE"
    )

    override fun getActivities(): List<String> = listOf(
            "com.ironsource.sdk.controller.ControllerActivity",
            "com.ironsource.sdk.controller.InterstitialActivity",
            "com.ironsource.sdk.controller.OpenUrlActivity"
    )

    override fun getNetwork() = Network.IRONSOURCE

    override fun getIconResource() = R.drawable.fb_ic_network_ironsource

    override fun getInstanceNameResource() = R.string.fb_ts_network_instance_instance_id

    override fun getCredentialsInfo(): List<String> {
        return listOf("App Key: " + configuration.getValue("app_id"))
    }

    /**
     * getAllAdTypeCapabilities returns this set unchanged. It matches the three units initialized
     * in initIronSource and the types handled in performNetworkFetch.
     */
    val enabledAdTypes = EnumSet.of(
        Constants.AdType.INTERSTITIAL,
        Constants.AdType.REWARDED,
        Constants.AdType.BANNER
    )

    override fun getAllAdTypeCapabilities(): EnumSet<Constants.AdType> = enabledAdTypes

    override fun getMinimumSupportedVersion(): String {
        return "7.2.1"
    }

    override fun isOnBoard(): Boolean =
        Utils.classExists("com.ironsource.mediationsdk.IronSource")

    override fun isAdapterStartAsync(): Boolean = true

    override fun onInit() {
        val appId = configuration.getValue("app_id")
        if (appId.isNullOrEmpty()) {
            // Rejects a missing or empty app key with NOT_CONFIGURED before any start attempt.
            throw AdapterException(
                AdapterErrorCode.NOT_CONFIGURED,
                "No App Key for Iron Source"
            )
        }
    }

    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val instance = fetchOptions.networkInstanceId
        val fetchResult = SettableFuture.create<DisplayableFetchResult>()

        // The checks run in order. An empty instance id is a configuration error; a missing
        // foreground activity is an internal error. In both cases the future is completed at once.
        if (instance.isEmpty()) {
            fetchResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.CONFIGURATION_ERROR,
                "No instance found.")))
        } else if (contextReference.foregroundActivity == null) {
            fetchResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.INTERNAL,
                "No activity found.")))
        } else {
            when (fetchOptions.adType) {
                Constants.AdType.BANNER -> {
                    val cachedBannerAd = IronSourceCachedBannerAd(
                        instance,
                        contextReference,
                        screenUtils,
                        AdDisplay.newBuilder().build()
                    )
                    val pmnPlacement = fetchOptions.pmnAd
                    // When a programmatic placement is present, loadPmn is used; otherwise a plain
                    // load. The same rule applies in the interstitial/rewarded branch.
                    if (pmnPlacement != null) {
                        cachedBannerAd.loadPmn(pmnPlacement, fetchResult)
                    } else {
                        cachedBannerAd.load(fetchResult)
                    }
                }
                Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED -> {
                    // Interstitial and rewarded share this branch. Only the cached-ad class and
                    // the listener passed to it differ.
                    val isInterstitial = fetchOptions.adType == Constants.AdType.INTERSTITIAL
                    val newDisplayInstance = AdDisplay.newBuilder().build()
                    val cachedAd = if (isInterstitial) {
                        IronSourceCachedInterstitialAd(
                            instance, contextReference, interstitialListener,
                            IronSourceInterceptor, newDisplayInstance
                        )

                    } else {
                        IronSourceCachedRewardedAd(
                            instance, contextReference, rewardedListener,
                            IronSourceInterceptor, newDisplayInstance
                        )
                    }

                    val pmnPlacement = fetchOptions.pmnAd
                    if (pmnPlacement != null) {
                        cachedAd.loadPmn(pmnPlacement, fetchResult)
                    } else {
                        cachedAd.load(fetchResult)
                    }
                }
                else -> fetchResult.set(DisplayableFetchResult(FetchFailure(RequestFailure.INTERNAL,
                        "Unsupported Creative Type")))
            }
        }

        return fetchResult
    }

    companion object {
        /**
         * Runs on the UI thread from onStart. The listeners are created and registered only after
         * initISDemandOnly, and adapterStarted is set last, so start is reported only once the
         * listeners exist.
         */
        fun initIronSource(adapter: IronSourceAdapter, activity: Activity, context: Context) {
            val appId = adapter.configuration.getValue("app_id")

            // Extra IronSource SDK logging is switched on only when the framework's own Logger is
            // enabled.
            if (Logger.isEnabled()) {
                com.ironsource.sdk.utils.Logger.enableLogging(1)
                IronSourceLoggerManager.getLogger().setLoggerDebugLevel(IronSourceLoggerManager::class.java.simpleName, 0)
            }
            IronSource.onResume(activity)
            IronSource.setMediationType("FairBid SDK 3.41.2")

            // True when the advertising ID is disabled or the user is a child. The same value goes
            // to both the device-id opt-out and the child-directed metadata keys.
            val coppaFlag = adapter.isAdvertisingIdDisabled || UserInfo.isChild()

            Logger.debug("IronSourceAdapter - setting COPPA flag with the value of $coppaFlag")
            IronSource.setMetaData("is_deviceid_optout", "$coppaFlag")
            IronSource.setMetaData("is_child_directed", "$coppaFlag")

            // Demand-only init for exactly the three ad units listed in enabledAdTypes.
            IronSource.initISDemandOnly(
                context,
                appId,
                IronSource.AD_UNIT.REWARDED_VIDEO,
                IronSource.AD_UNIT.INTERSTITIAL,
                IronSource.AD_UNIT.BANNER
            )


            // These assignments fill the lateinit fields that performNetworkFetch passes to each
            // cached ad.
            adapter.interstitialListener = IronSourceInterstitialListener()
            adapter.rewardedListener = IronSourceRewardedListener()

            IronSource.setISDemandOnlyInterstitialListener(adapter.interstitialListener)
            IronSource.setISDemandOnlyRewardedVideoListener(adapter.rewardedListener)

            adapter.adapterStarted.set(true)
        }
    }
}
