/*
 * Connects the mediation layer to the Chartboost SDK for interstitial and rewarded ads. onInit
 * reads app_id and app_signature from the configuration and rejects blank values. onStart then
 * starts Chartboost with those values, and the asynchronous start callback completes
 * adapterStarted through onStartResult. performNetworkFetch builds one cached ad per request,
 * gives it to a Chartboost Interstitial or Rewarded object with a listener, and returns that ad's
 * own fetch future. The consent methods turn GDPR, CCPA and COPPA flags into Chartboost data-use
 * consent and need a live application context.
 */
package com.fyber.offerwall

import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.LoggingLevel
import com.chartboost.sdk.ads.Interstitial
import com.chartboost.sdk.ads.Rewarded
import com.chartboost.sdk.events.StartError
import com.chartboost.sdk.privacy.model.CCPA
import com.chartboost.sdk.privacy.model.COPPA
import com.chartboost.sdk.privacy.model.GDPR
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor
import com.fyber.fairbid.adtransparency.interceptors.chartboost.ChartboostInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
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

import java.util.EnumSet

class ChartboostAdapter : NetworkAdapter() {
    /**
     * Both values stay empty until onInit copies them from the configuration; onStart passes them
     * to Chartboost as they are.
     */
    private var appId = ""
    private var appSignature = ""

    override fun getAllAdTypeCapabilities(): EnumSet<Constants.AdType> =
        EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED)

    override fun getMinimumSupportedVersion(): String = "9.1.0"

    override fun getInterceptor(): AbstractInterceptor = ChartboostInterceptor

    /**
     * The adapter counts as on board only if the Chartboost SDK class can be found at runtime.
     */
    override fun isOnBoard(): Boolean = Utils.classExists("com.chartboost.sdk.Chartboost")

    override fun isAdapterStartAsync(): Boolean = true

    /**
     * The SDK is queried only when its class exists, so a missing SDK yields "?" instead of a
     * failed call.
     */
    override fun getMarketingVersion(): String = if (isOnBoard()) Chartboost.getSDKVersion() else "?"

    override fun getInstanceNameResource(): Int = R.string.fb_ts_network_instance_named_location

    override fun getIconResource(): Int = R.drawable.fb_ic_network_chartboost

    override fun getNetwork(): Network = Network.CHARTBOOST

    override fun getPermissions(): List<String> = listOf(
        "android.permission.ACCESS_NETWORK_STATE",
        "android.permission.INTERNET"
    )

    override fun getActivities(): List<String> = listOf("com.chartboost.sdk.view.CBImpressionActivity")

    /**
     * Both keys must be present; a configuration with only app_id counts as having no credentials.
     */
    override fun areCredentialsAvailable(): Boolean =
        !isConfigEmpty("app_id") && !isConfigEmpty("app_signature")

    override fun onStart() {
        val applicationContext = contextReference?.applicationContext

        // We force the adapter state to false in this scenario
        if (applicationContext == null) {
            adapterStarted.set(false)
            // Returning here means Chartboost is never started, and neither the COPPA flag nor the
            // logging level is set.
            return
        }

        // The start result arrives later in the callback, which is why isAdapterStartAsync returns
        // true; adapterStarted is completed there, not here.
        Chartboost.startWithAppId(
            applicationContext,
            appId,
            appSignature
        ) { startError -> onStartResult(this@ChartboostAdapter, startError) }

        // Either condition is enough: for example, an adult user with the advertising id disabled
        // still gets COPPA set to true.
        val shouldEnableCOPPA = isAdvertisingIdDisabled || UserInfo.isChild()

        Logger.debug("ChartboostAdapter - setting COPPA flag with the value of $shouldEnableCOPPA")

        // This consent is added right after the start call is issued, without waiting for the
        // start callback.
        Chartboost.addDataUseConsent(
            applicationContext, COPPA(shouldEnableCOPPA)
        )

        Chartboost.setLoggingLevel(if (Logger.isEnabled()) LoggingLevel.ALL else LoggingLevel.NONE)
    }

    /**
     * A missing configuration or key becomes an empty string, and isBlank also rejects
     * whitespace-only values. Either case throws NOT_CONFIGURED, so no usable credentials reach
     * onStart.
     */
    override fun onInit() {
        appId = configuration?.getValue("app_id") ?: ""
        appSignature = configuration?.getValue("app_signature") ?: ""
        if (appId.isBlank() || appSignature.isBlank()) {
            throw AdapterException(
                AdapterErrorCode.NOT_CONFIGURED, "Chartboost app id or signature not defined, SDK won't start"
            )
        }
    }

    override fun muteAdsOnStart(mute: Boolean) {
        // not implemented
    }

    /**
     * An empty network instance id ends the fetch at once with a future already completed as
     * CONFIGURATION_ERROR, and no Chartboost object is created.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val fetchResultFuture = SettableFuture.create<DisplayableFetchResult>()
        if (fetchOptions.networkInstanceId.isEmpty()) {
            fetchResultFuture.set(
                DisplayableFetchResult(
                    FetchFailure(
                        RequestFailure.CONFIGURATION_ERROR,
                        "No location found."
                    )
                )
            )
            return fetchResultFuture
        }

        // Only the two types listed in getAllAdTypeCapabilities reach the SDK; each branch returns
        // the cached ad's future, not fetchResultFuture.
        return when (fetchOptions.adType) {
            Constants.AdType.INTERSTITIAL -> {
                val ad = ChartboostInterstitialCachedAd(
                    fetchOptions.networkInstanceId,
                    ChartboostInterceptor,
                    AdDisplayFactory.createDisplay("newBuilder().build()")
                )

                // Any programmatic ad request resolves to NO_FILL. The return inside this inline
                // let leaves performNetworkFetch, so no Interstitial is created.
                fetchOptions.pmnAd?.let { pmnAd ->
                    Logger.debug("ChartboostInterstitialCachedAd - loadPmn() called. PMN = $pmnAd")
                    ad.fetchFuture.set(
                        DisplayableFetchResult(
                            FetchFailure(
                                RequestFailure.NO_FILL,
                                "Chartboost does not have programmatic interstitials."
                            )
                        )
                    )
                    return ad.fetchFuture
                }

                Logger.debug("ChartboostInterstitialCachedAd - load() called")
                // ad.fetchFuture is returned uncompleted below; in this path, only the listener
                // built with ad is handed access to it.
                val interstitial = Interstitial(ad.location, ChartboostInterstitialListener(ad))

                // The Interstitial is stored on the cached ad before cache() starts the load, so
                // the ad already holds it when load callbacks arrive.
                ad.interstitialAd = interstitial

                interstitial.cache()

                ad.fetchFuture
            }

            Constants.AdType.REWARDED -> {
                val ad = ChartboostRewardedCachedAd(
                    fetchOptions.networkInstanceId,
                    ChartboostInterceptor,
                    AdDisplayFactory.createDisplay("newBuilder().build()")
                )

                // Same as the interstitial case: a programmatic request ends as NO_FILL through a
                // non-local return.
                fetchOptions.pmnAd?.let { pmnAd ->
                    Logger.debug("ChartboostRewardedCachedAd - loadPmn() called. PMN = $pmnAd")
                    ad.fetchFuture.set(
                        DisplayableFetchResult(
                            FetchFailure(
                                RequestFailure.NO_FILL,
                                "Chartboost does not have programmatic rewarded ads."
                            )
                        )
                    )
                    return ad.fetchFuture
                }

                Logger.debug("ChartboostRewardedCachedAd - load() called")
                val rewarded = Rewarded(ad.location, ChartboostRewardedListener(ad))

                // The Rewarded object is stored before cache() so the cached ad owns it during the
                // load.
                ad.rewardedAd = rewarded

                rewarded.cache()

                ad.fetchFuture
            }

            else -> {
                // Any other ad type gets a future completed at once with CONFIGURATION_ERROR.
                fetchResultFuture.set(
                    DisplayableFetchResult(
                        FetchFailure(
                            RequestFailure.CONFIGURATION_ERROR,
                            "Chartboost does not support the selected placement type"
                        )
                    )
                )
                fetchResultFuture
            }
        }
    }

    override fun setGdprConsent(hasConsent: Int) {
        val applicationContext = contextReference?.applicationContext

        if (applicationContext == null) {
            Logger.debug("Chartboost - Cannot set GDPR consent - Context is null")
            return
        }

        // 1 maps to behavioral and 0 to non-behavioral consent; any other value, such as -1,
        // leaves Chartboost's GDPR consent unchanged.
        when (hasConsent) {
            1 -> Chartboost.addDataUseConsent(
                applicationContext, GDPR(GDPR.GDPR_CONSENT.BEHAVIORAL)
            )

            0 -> Chartboost.addDataUseConsent(
                applicationContext, GDPR(GDPR.GDPR_CONSENT.NON_BEHAVIORAL)
            )
        }
    }

    override fun cpraOptOut(hasConsent: Boolean) {
        // The superclass is updated first, so its state changes even when the missing context
        // below stops the Chartboost update.
        super.cpraOptOut(hasConsent)

        val applicationContext = contextReference?.applicationContext

        if (applicationContext == null) {
            Logger.debug("Chartboost - Cannot set CCPA consent - Context is null")
            return
        }

        // true means the user opted out, so Chartboost gets OPT_OUT_SALE; false gives OPT_IN_SALE.
        Chartboost.addDataUseConsent(
            applicationContext,
            CCPA(if (hasConsent) CCPA.CCPA_CONSENT.OPT_OUT_SALE else CCPA.CCPA_CONSENT.OPT_IN_SALE)
        )
    }

    override fun clearCcpaString() {
        super.clearCcpaString()

        val applicationContext = contextReference?.applicationContext

        if (applicationContext == null) {
            Logger.debug("Chartboost - Cannot reset CCPA consent - Context is null")
            return
        }

        // Removes the consent stored under the us_privacy key, which is where the CCPA consent set
        // in cpraOptOut is kept.
        Chartboost.clearDataUseConsent(applicationContext, "us_privacy")
    }

    /**
     * Values are shown as read; with no configuration the template prints "null", for example "App
     * ID: null".
     */
    override fun getCredentialsInfo(): List<String> = listOf(
        "App ID: ${configuration?.getValue("app_id")}",
        "Signature: ${configuration?.getValue("app_signature")}"
    )

    /**
     * onStartResult lives in the companion, so the start lambda passes the adapter to it
     * explicitly.
     */
    companion object {
        /**
         * Each time Chartboost SDK gives the initialization callback, it also provides an error, which
         * can be `null` when the initialization is successful or non-null when it fails.
         *
         * @param startError the error from the Chartboost initialization callback
         */
        private fun onStartResult(adapter: ChartboostAdapter, startError: StartError?) {
            // A null error means success and completes adapterStarted with true. A non-null error
            // is logged by its code and then completes adapterStarted exceptionally.
            if (startError == null) {
                Logger.debug("Chartboost - Initialized successfully")
                adapter.adapterStarted.set(true)
            } else {
                when (startError.code) {
                    StartError.Code.INVALID_CREDENTIALS -> Logger.debug(
                        "Chartboost - Error when initializing - Invalid Credentials"
                    )

                    StartError.Code.NETWORK_FAILURE -> Logger.debug(
                        "Chartboost - Error when initializing - Network Failure"
                    )

                    StartError.Code.SERVER_ERROR -> Logger.debug(
                        "Chartboost - Error when initializing - Server Error"
                    )

                    else -> Logger.debug("Chartboost - Unknown error when initializing")
                }

                // Anything waiting on adapterStarted sees the SDK's exception rather than a false
                // value.
                adapter.adapterStarted.setException(startError.exception)
            }
        }
    }
}
