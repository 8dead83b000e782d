/*
 * Connects the AdColony SDK to the mediation framework. It reports what the network supports,
 * checks the app id in onInit, configures the SDK in onStart with store, child-directed and COPPA
 * flags, and turns each fetch into an AdColony interstitial or banner request. performNetworkFetch
 * returns a SettableFuture at once, and the nested AdColonyCachedAd completes it when AdColony
 * fills or declines the zone request. That same object is later shown, and it relays open, click,
 * reward and close events into an AdDisplay it creates at show time. onInit has to run before
 * onStart and before programmatic session info, because both read the appId it stores.
 */
package com.fyber.offerwall

import android.Manifest
import android.app.Application
import android.text.TextUtils
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonyZone
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.CachedAd
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.FetchConstraintsWhileOnScreen
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.ads.PMNAd
import com.fyber.fairbid.user.UserInfo
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.util.Collections
import java.util.EnumSet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * AdColony SDK Adapter for Fyber Marketplace SDK
 */
class AdColonyNetworkAdapter : NetworkAdapter(), ProgrammaticNetworkAdapter {

    companion object {
        private val MINIMUM_SUPPORTED_VERSION: String
            get() = "4.7.1"
        /**
         * Caches the result of the reflective lookup of the GDPR field. Null means the lookup has
         * not run yet. It lives in the companion, so all adapter instances share it, and the first
         * setGdprConsent call sets it.
         */
        var gdprFieldPresent: AtomicBoolean? = null
    }

    /**
     * Guards the banner and interstitial request setup in performNetworkFetch, so fetches from
     * different threads create and issue their requests one at a time.
     */
    val lock = Any()

    /**
     * Stays null until onInit runs. After onInit succeeds it holds the non-empty configured
     * "app_id", which onStart passes to AdColony.configure and which is sent as the session's app
     * id.
     */
    var appId: String? = null

    override fun areCredentialsAvailable(): Boolean {
        // Credentials count as available exactly when the "app_id" configuration value is not
        // empty.
        return isConfigEmpty("app_id").not()
    }

    override fun getActivities(): List<String> {
        return listOf(
            "com.adcolony.sdk.AdColonyInterstitialActivity",
            "com.adcolony.sdk.AdColonyAdViewActivity"
        )
    }

    override fun getAllAdTypeCapabilities(): EnumSet<Constants.AdType> {
        return EnumSet.of(
            Constants.AdType.INTERSTITIAL,
            Constants.AdType.REWARDED,
            Constants.AdType.BANNER
        )
    }

    override fun getAllProgrammaticAdTypeCapabilities(): EnumSet<Constants.AdType> {
        return EnumSet.of(
            Constants.AdType.INTERSTITIAL,
            Constants.AdType.REWARDED,
            Constants.AdType.BANNER
        )
    }

    override fun getCredentialsInfo(): List<String> {
        return Collections.singletonList("App ID: ${configuration.getValue("app_id")}")
    }

    override fun getIconResource(): Int {
        return R.drawable.fb_ic_network_adcolony
    }

    override fun getInstanceNameResource(): Int {
        return R.string.fb_ts_network_instance_zone_id
    }

    override fun getMarketingVersion(): String {
        return AdColony.getSDKVersion()
    }

    override fun getMinimumSupportedVersion(): String {
        return MINIMUM_SUPPORTED_VERSION
    }

    override fun getNetwork(): Network {
        return Network.ADCOLONY
    }

    override fun getPermissions(): List<String> {
        return listOf(
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET
        )
    }

    override fun getProgrammaticSessionInfo(
        model: NetworkModel,
        request: MediationRequest
    ): ProgrammaticSessionInfo {
        // The signals token from AdColony is returned together with the instance name and appId.
        // If onInit has not run yet, appId is still null here.
        val sdkToken = AdColony.collectSignals()

        return ProgrammaticSessionInfo(
            model.name,
            appId,
            sdkToken
        )
    }

    /**
     * Only the newer SDK package counts as on board. If only the legacy package is present, the
     * result is false and a warning is logged. If both packages exist, the first branch wins and
     * the result is true.
     */
    override fun isOnBoard(): Boolean {
        return when {
            Utils.classExists("com.adcolony.sdk.AdColony") -> true
            Utils.classExists("com.jirbo.adcolony.AdColony") -> {
                Logger.warn("AdColony 2.x not supported, please update to AdColony 3.x")
                false
            }
            else -> false
        }
    }

    /**
     * Muting on start has no effect for this network.
     */
    override fun muteAdsOnStart(shouldMute: Boolean) = Unit

    @Throws(AdapterException::class)
    public override fun onInit() {
        appId = configuration.getValue("app_id")
        // TextUtils.isEmpty is true for both null and "", so a missing key fails the same way as
        // an empty one.
        if (TextUtils.isEmpty(appId)) {
            throw AdapterException(
                AdapterErrorCode.NOT_CONFIGURED,
                "No App ID for AdColony"
            )
        }
    }

    public override fun onStart() {
        val appOptions = AdColonyAppOptions()

        if (genericUtils.isRunningOnAmazonDevice()) {
            appOptions.setOriginStore("amazon")
        }

        // The child-directed flag follows whether the advertising id is disabled. This is
        // independent of the COPPA framework flag set just below.
        appOptions.setIsChildDirectedApp(isAdvertisingIdDisabled)

        // COPPA
        val isChild = UserInfo.isChild().also {
            Logger.debug("AdColonyAdapter - setting COPPA flag with the value of $it")
        }
        appOptions.setPrivacyFrameworkRequired(AdColonyAppOptions.COPPA, isChild)

        // Configures with the foreground activity when one exists. Otherwise it uses the
        // application context, and that cast throws if the context is not an Application.
        val activity = contextReference.foregroundActivity
        if (activity != null) {
            AdColony.configure(activity, appOptions, appId)
        } else {
            AdColony.configure(contextReference.applicationContext as Application, appOptions, appId)
        }

        Logger.debug("AdColonyAdapter: onStart Finished")
    }

    /**
     * The future completes synchronously only when the zone id is missing. Otherwise the banner
     * object or the AdColonyCachedAd listener completes it later.
     */
    override fun performNetworkFetch(fetchOptions: FetchOptions): SettableFuture<DisplayableFetchResult> {
        val adType = fetchOptions.adType
        val fetchResult = SettableFuture.create<DisplayableFetchResult>()

        Logger.debug("AdColonyAdapter: fetch called for $fetchOptions")

        val zoneId = fetchOptions.networkInstanceId
        if (TextUtils.isEmpty(zoneId)) {
            val fetchFailure =
                FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No zone id found.")
            fetchResult.set(DisplayableFetchResult(fetchFailure))
            return fetchResult
        }

        val pmnAd = fetchOptions.pmnAd
        synchronized(lock) {
            if (fetchOptions.adType == Constants.AdType.BANNER) {
                // Banners go to AdColonyCachedBannerAd. A programmatic fetch, where pmnAd is
                // present, loads through loadPmn with the bid markup; a plain fetch uses load.
                val cachedBannerAd = AdColonyCachedBannerAd(zoneId, screenUtils)
                if (pmnAd != null) {
                    cachedBannerAd.loadPmn(pmnAd, fetchResult)
                } else {
                    cachedBannerAd.load(fetchResult)
                }
            } else {
                // Every non-banner type takes this path. Only REWARDED turns on reward handling;
                // anything else is handled as a plain interstitial.
                val rewarded = adType == Constants.AdType.REWARDED
                val cachedAd = AdColonyCachedAd(this, fetchResult, rewarded, pmnAd)
                val adOptions = AdColonyAdOptions()
                if (pmnAd != null) {
                    // For programmatic fetches, the bid markup is handed to AdColony through the
                    // "adm" ad option.
                    adOptions.setOption("adm", pmnAd.markup)
                }
                AdColony.requestInterstitial(zoneId, cachedAd, adOptions)
            }
            return fetchResult
        }
    }

    override fun programmaticFetchConstraintsWhileShowing(): FetchConstraintsWhileOnScreen {
        return FetchConstraintsWhileOnScreen.NONE
    }

    override fun setGdprConsent(consentStatus: Int) {
        // If the SDK has no app options yet, nothing is changed and setAppOptions is not called.
        var options = AdColony.getAppOptions() ?: return
        // Only the first call runs the reflective lookup; later calls reuse the stored flag. The
        // null check and the assignment are two separate steps, not one atomic step.
        if (gdprFieldPresent == null) {
            gdprFieldPresent = AtomicBoolean(false)
            var gdprUserConsentField: Field? = null
            if (Utils.classExists("com.adcolony.sdk.AdColonyAppOptions")) {
                try {
                    val cls: Class<*> = Class.forName("com.adcolony.sdk.AdColonyAppOptions")
                    // getField only finds public fields. If it throws NoSuchFieldException, the
                    // flag stays false and no GDPR values are written.
                    gdprUserConsentField = cls.getField("GDPR")
                } catch (e: NoSuchFieldException) {
                    e.printStackTrace()
                } catch (ignored: ClassNotFoundException) {
                }
            }
            if (gdprUserConsentField != null) {
                gdprFieldPresent!!.set(true)
            }
        }
        if (gdprFieldPresent!!.get()) {
            // Status 0 or 1 marks GDPR as required and stores that digit as the consent string.
            // Any other value leaves the options unchanged, and they are still written back below.
            when (consentStatus) {
                0 -> {
                    options = options.setPrivacyFrameworkRequired(
                        AdColonyAppOptions.GDPR,
                        true
                    ).setPrivacyConsentString(
                        AdColonyAppOptions.GDPR,
                        Integer.toString(0)
                    )
                }
                1 -> {
                    options = options.setPrivacyFrameworkRequired(
                        AdColonyAppOptions.GDPR,
                        true
                    ).setPrivacyConsentString(
                        AdColonyAppOptions.GDPR,
                        Integer.toString(1)
                    )
                }
            }
        }
        AdColony.setAppOptions(options)
    }

    override fun supportsProgrammatic(instanceId: String?, request: MediationRequest): Boolean {
        val adType = request.adType
        // There are three checks in order: the ad type, whether the instance is programmatic, and
        // MREC support. For example, a BANNER request with MREC size returns isMRECSupported,
        // while a BANNER request of any other size returns true.
        if (!allProgrammaticAdTypeCapabilities.contains(adType)) {
            return false
        }
        if (!placementsHandler.isInstanceProgrammatic(canonicalName, instanceId)) {
            return false
        }

        return if (adType === Constants.AdType.BANNER && request.internalBannerOptions
                ?.bannerSize == BannerSize.MREC
        ) {
            isMRECSupported
        } else true
    }

    /**
     * Acts as the interstitial request listener, the reward listener and the CachedAd all at once.
     * It holds the adapter only weakly, so a pending ad does not keep the adapter alive.
     */
    class AdColonyCachedAd(
        adapter: AdColonyNetworkAdapter,
        val fetchResult: SettableFuture<DisplayableFetchResult>,
        val rewarded: Boolean,
        val pmnAd: PMNAd?
    ) : AdColonyInterstitialListener(), CachedAd, AdColonyRewardListener {
        /**
         * Set in onRequestFilled before the future is completed. This means anyone who gets this
         * object from the future sees it as non-null in isAvailable and show.
         */
        var interstitialAd: AdColonyInterstitial? = null
        /**
         * Stays null until show runs. Click and open events that arrive before that are dropped,
         * because they are reached only through safe calls.
         */
        var adDisplay: AdDisplay? = null
        val adapterRef = WeakReference(adapter)

        override fun isAvailable(): Boolean {
            return !interstitialAd!!.isExpired
        }

        override fun onClicked(interstitialAd: AdColonyInterstitial) {
            adDisplay?.clickEventStream?.sendEvent(true)
        }

        override fun onClosed(interstitialAd: AdColonyInterstitial) {
            // If a rewarded ad closes without a reward callback, the reward is resolved as false
            // so anyone waiting on it finishes. The close listener is completed after that.
            if (rewarded && !adDisplay!!.rewardListener.isDone) {
                adDisplay!!.rewardListener.set(false)
            }
            adDisplay?.closeListener?.set(true)
        }

        override fun onOpened(interstitialAd: AdColonyInterstitial) {
            adDisplay?.let {
                it.displayEventStream.sendEvent(DisplayResult.SUCCESS)
            }
        }

        override fun onRequestFilled(interstitialAd: AdColonyInterstitial) {
            Logger.debug("AdColonyAdapterInterstitialAd: onRequestFilled called for zone id = ${interstitialAd.zoneID}")
            if (pmnAd != null) {
                Logger.debug("AdColonyAdapterInterstitialAd: onRequestFilled with PMN = $pmnAd")
            }
            val displayableFetchResult = DisplayableFetchResult(this)
            this.interstitialAd = interstitialAd
            // This runs after interstitialAd is assigned, so a consumer that reacts to the
            // completed future finds the ad already stored.
            fetchResult.set(displayableFetchResult)
        }

        override fun onRequestNotFilled(zone: AdColonyZone) {
            Logger.debug("AdColonyAdapterInterstitialAd: onRequestNotFilled called for zone id = ${zone.zoneID}")
            if (pmnAd != null) {
                Logger.debug("AdColonyAdapterInterstitialAd: onRequestNotFilled with PMN = $pmnAd")
            }
            super.onRequestNotFilled(zone)
            val fetchFailure = FetchFailure(RequestFailure.NO_FILL, "NO_FILL")
            fetchResult.set(DisplayableFetchResult(fetchFailure))
        }

        override fun onReward(reward: AdColonyReward) {
            if (rewarded) {
                // The reward listener gets AdColony's success flag, which can be true or false.
                // For non-rewarded ads the reward is ignored.
                val success = reward.success()
                adDisplay?.rewardListener?.set(success)
            }
            // Removes the SDK-wide reward listener after the first reward. show registers it again
            // for every rewarded display.
            AdColony.removeRewardListener()
        }

        override fun show(): AdDisplay {
            if (adapterRef.get() == null) {
                // If the adapter has been collected, nothing is shown. The method returns the
                // previous AdDisplay, or a fresh one that will never receive events.
                return adDisplay ?: AdDisplay.newBuilder().build()
            }
            if (rewarded) {
                // Registers this object as the SDK's single reward listener before showing, so
                // onReward for this display comes here.
                AdColony.setRewardListener(this)
                Logger.debug("AdColonyAdapterInterstitialAd: showing rewarded for zone id ${interstitialAd!!.zoneID}")
            } else {
                Logger.debug("AdColonyAdapterInterstitialAd: showing interstitial for zone id ${interstitialAd!!.zoneID}")
            }
            // A new AdDisplay is built for every show and assigned before interstitialAd.show(),
            // so that opened and closed callbacks can find it.
            adDisplay = AdDisplay.newBuilder().build()
            interstitialAd?.show()
            return adDisplay!!
        }
    }

}
