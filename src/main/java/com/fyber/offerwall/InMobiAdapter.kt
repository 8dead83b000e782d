/*
 * Connects the InMobi SDK to the mediation framework as a network adapter that can also take part
 * in programmatic bidding. onInit reads and checks the account id and sets SDK logging. onStart
 * then initializes the SDK with the stored GDPR consent and completes adapterStarted from the init
 * callback, after which user targeting is pushed to the SDK. performNetworkFetch parses the
 * instance id as a numeric placement, then, on the UI executor, builds an ad object of the
 * requested type, records it per placement and loads it, either from the programmatic ad in the
 * fetch options or through a plain load.
 */
package com.fyber.offerwall

import android.Manifest
import android.location.Location
import androidx.annotation.MainThread
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.fyber.fairbid.mediation.abstr.FetchConstraintsWhileOnScreen
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.user.Gender
import com.fyber.fairbid.user.UserInfo
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import java.util.EnumSet
import org.json.JSONException
import org.json.JSONObject

internal class InMobiAdapter :
  NetworkAdapter(),
  ProgrammaticNetworkAdapter {

  companion object {
    /**
     * Returned unchanged by getPermissions.
     */
    private val requiredPermissions = listOf(
      Manifest.permission.ACCESS_NETWORK_STATE,
      Manifest.permission.INTERNET
    )

    /**
     * Callback for the location listener registered in applyUserInfo; hands each delivered
     * location to the SDK as it is, null included.
     */
    private fun applyLocation(location: Location?) {
      InMobiSdk.setLocation(location)
    }

    @MainThread
    private fun loadInterstitial(
      placementId: Long,
      adapter: InMobiAdapter,
      fetchOptions: FetchOptions,
      fetchResultFuture: SettableFuture<DisplayableFetchResult>
    ) {

      // Each ad object receives the adapter's extras map, so the do_not_sell value set by
      // cpraOptOut goes with it.
      val interstitialAd = InMobiInterstitialAd(
        placementId = placementId,
        contextReference = adapter.contextReference,
        cpraExtra = adapter.extras,
        uiExecutor = adapter.uiThreadExecutorService,
        adDisplay = AdDisplay.newBuilder()
          .supportsBillableImpressionCallback(true)
          .build()
      ).apply {
        // Keyed by placement, so a second fetch for the same placement replaces the earlier
        // interstitial in the map.
        adapter.interstitialAds[placementId] = this
      }

      // A programmatic ad in the fetch options selects the bidding load; otherwise a plain load
      // runs. Both paths complete the caller's future directly.
      fetchOptions.pmnAd?.let { interstitialAd.loadPmn(it, fetchResultFuture) }
        ?: interstitialAd.load(fetchResultFuture)
    }

    @MainThread
    private fun loadBanner(
      placementId: Long,
      adapter: InMobiAdapter,
      fetchOptions: FetchOptions,
      fetchResultFuture: SettableFuture<DisplayableFetchResult>
    ) {
      val cachedBannerAd = InMobiCachedBannerAd(
        placementId = placementId,
        contextReference = adapter.contextReference,
        screenUtils = adapter.screenUtils,
        cpraExtra = adapter.extras,
        adDisplay = AdDisplay.newBuilder()
          .supportsBillableImpressionCallback(true)
          .build()
      ).apply {
        adapter.bannerAds[placementId] = this
      }

      // Unlike the other two ad types, the banner load returns its own future instead of filling
      // the caller's.
      val futureToSync: SettableFuture<DisplayableFetchResult> = fetchOptions.pmnAd?.let {
          cachedBannerAd.loadPmn(it)
        }
          ?: cachedBannerAd.load(fetchOptions)

      // Passes the banner's result on to the future that performNetworkFetch already returned,
      // using the adapter's executor service.
      futureToSync.forwardTo(fetchResultFuture, adapter.executorService)
    }

    @MainThread
    private fun loadRewarded(
      placementId: Long,
      adapter: InMobiAdapter,
      fetchOptions: FetchOptions,
      fetchResultFuture: SettableFuture<DisplayableFetchResult>
    ) {
      val cachedRewardedAd = InMobiCachedRewardedAd(
        placementId = placementId,
        contextReference = adapter.contextReference,
        cpraExtra = adapter.extras,
        uiExecutor = adapter.uiThreadExecutorService,
        adDisplay = AdDisplay.newBuilder()
          .supportsBillableImpressionCallback(true)
          .build()
      ).apply {
        adapter.rewardedAds[placementId] = this
      }

      fetchOptions.pmnAd?.let { cachedRewardedAd.loadPmn(it, fetchResultFuture) }
          ?: cachedRewardedAd.load(fetchResultFuture)
    }
  }

  /**
   * Filled by the load helpers, which run on the UI executor, one ad object per placement id and
   * ad type.
   */
  private val rewardedAds = mutableMapOf<Long, InMobiCachedRewardedAd>()
  private val interstitialAds = mutableMapOf<Long, InMobiInterstitialAd>()
  private val bannerAds = mutableMapOf<Long, InMobiCachedBannerAd>()

  /**
   * Only the do_not_sell key is written here. Its value is "1" or "0", set by cpraOptOut.
   */
  private val extras = linkedMapOf<String, String>()
  /**
   * Assigned in onInit. onStart and getProgrammaticSessionInfo read it, so calling either first
   * throws UninitializedPropertyAccessException.
   */
  private lateinit var accountId: String
  /**
   * -1 means no consent is known yet. Only 0 and 1 put a key into the consent JSON; any other
   * value sends an empty object.
   */
  private var gdprConsent: Int = -1

  override fun areCredentialsAvailable(): Boolean =
    !isConfigEmpty("account_id")

  /**
   * Runs from the SDK init callback, only after a successful init. Age, postal code and gender are
   * each sent only when non-null. A gender other than male or female leaves the SDK gender unset.
   */
  fun applyUserInfo() {
    // Location updates are delivered on the UI executor to applyLocation.
    LocationProvider.LocationListener(::applyLocation).apply {
      locationProvider.addLocationListener(this, uiThreadExecutorService)
    }

    UserInfo.getAgeFromBirthdate()?.let { age ->
      InMobiSdk.setAge(age)
    }

    UserInfo.getPostalCode()?.let { postCode ->
      InMobiSdk.setPostalCode(postCode)
    }

    UserInfo.getGender()?.let { gender ->
      when (gender) {
        Gender.MALE -> InMobiSdk.setGender(InMobiSdk.Gender.MALE)
        Gender.FEMALE -> InMobiSdk.setGender(InMobiSdk.Gender.FEMALE)
        else -> Unit
      }
    }
  }

  /**
   * Each call overwrites the previous value, e.g. true then false leaves "0".
   */
  override fun cpraOptOut(optOut: Boolean) {
    super.cpraOptOut(optOut)
    if (optOut) {
      extras["do_not_sell"] = "1"
    } else {
      extras["do_not_sell"] = "0"
    }
  }

  override fun programmaticFetchConstraintsWhileShowing(): FetchConstraintsWhileOnScreen =
    FetchConstraintsWhileOnScreen.NONE

  override fun getActivities(): List<String> =
    listOf("com.inmobi.ads.rendering.InMobiAdActivity")

  override fun getAllAdTypeCapabilities(): EnumSet<Constants.AdType> =
    EnumSet.of(
      Constants.AdType.INTERSTITIAL,
      Constants.AdType.BANNER,
      Constants.AdType.REWARDED
    )

  /**
   * Same three types as getAllAdTypeCapabilities, so every ad type this adapter loads can also
   * bid.
   */
  override fun getAllProgrammaticAdTypeCapabilities(): EnumSet<Constants.AdType> {
    return EnumSet.of(
      Constants.AdType.INTERSTITIAL,
      Constants.AdType.REWARDED,
      Constants.AdType.BANNER
    )
  }

  override fun getCredentialsInfo(): List<String> =
    listOf("Account ID: ${configuration.getValue("account_id")}")

  override fun getIconResource(): Int =
    R.drawable.fb_ic_network_inmobi

  override fun getInstanceNameResource(): Int =
    R.string.fb_ts_network_instance_placement_id

  override fun getMarketingVersion(): String =
    InMobiSdk.getVersion()

  override fun getMinimumSupportedVersion(): String =
    "10.0.5"

  override fun getNetwork(): Network =
    Network.INMOBI

  override fun getPermissions(): List<String> =
    requiredPermissions

  /**
   * Start is reported through the adapterStarted future set in the init callback, not by onStart
   * returning.
   */
  override fun isAdapterStartAsync(): Boolean = true

  override fun isMRECSupported(): Boolean = true

  override fun getProgrammaticSessionInfo(
    network: NetworkModel,
    mediationRequest: MediationRequest
  ): ProgrammaticSessionInfo {

      // A fresh token is read on each call and sent with the account id as the session info.
      val token = InMobiSdk.getToken()

    return ProgrammaticSessionInfo(
      network.name,
      accountId,
      token
    )
  }

  /** Every programmatic ad type of InMobi's may bid (banners of any size: MREC is supported). */
  override fun supportsProgrammatic(instanceId: String?, request: MediationRequest): Boolean =
    allProgrammaticAdTypeCapabilities.contains(request.adType)

  /**
   * The adapter counts as on board only when the SDK class is on the classpath.
   */
  override fun isOnBoard(): Boolean =
    Utils.classExists("com.inmobi.sdk.InMobiSdk")

  @Throws(AdapterException::class)
  override fun onInit() {
    // A missing or blank value, for example "  ", stops init with NOT_CONFIGURED.
    accountId = configuration.getValue("account_id")
      ?.takeIf { it.isNotBlank() }
      ?: throw AdapterException(AdapterErrorCode.NOT_CONFIGURED, "No account_id for InMobi")

    // SDK logging follows the framework logger: DEBUG when it is enabled, NONE otherwise.
    val logLevel = if (Logger.isEnabled()) {
      InMobiSdk.LogLevel.DEBUG
    } else {
      InMobiSdk.LogLevel.NONE
    }

    InMobiSdk.setLogLevel(logLevel)
  }

  override fun muteAdsOnStart(muted: Boolean) {
  }

  override fun onStart() {

    val context = contextReference.applicationContext

    // Built from the consent stored by setGdprConsent; for example, 1 gives
    // IM_GDPR_CONSENT_AVAILABLE = true.
    val gdprJson = JSONObject().apply {
      when(gdprConsent) {
        0 -> {
          try {
            put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, false)
          } catch (e: JSONException) {
            e.printStackTrace()
          }
        }
        1 -> {
          try {
            put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, true)
          } catch (e: JSONException) {
            e.printStackTrace()
          }
        }
      }
    }

    val inMobiInitializationListener = object : SdkInitializationListener {
      // An error fails adapterStarted with that error. On success, user info is applied before
      // start is signalled, so targeting is in place first.
      override fun onInitializationComplete(error: Error?) {
        when {
          error != null -> adapterStarted.setException(error)
          else -> {
            applyUserInfo()
            adapterStarted.set(true)
          }
        }
      }
    }

    InMobiSdk.init(context, accountId, gdprJson, inMobiInitializationListener)

    // Age restriction is set when the advertising id is disabled or the user is a child. It is
    // applied after the init call has been issued.
    val isAgeRestricted = isAdvertisingIdDisabled || UserInfo.isChild()
    Logger.debug("InMobiAdapter - setting COPPA flag with the value of $isAgeRestricted")
    InMobiSdk.setIsAgeRestricted(isAgeRestricted)
  }

  override fun performNetworkFetch(
    fetchOptions: FetchOptions
  ): SettableFuture<DisplayableFetchResult> {
    val fetchResultFuture = SettableFuture.create<DisplayableFetchResult>()
    val adType = fetchOptions.adType
    val networkInstanceId = fetchOptions.networkInstanceId

    // -1 marks an id that is not a valid placement
    val placementId = networkInstanceId.toLongOrNull() ?: -1L
    // A non-numeric id such as "abc" ends here, and so does a literal "-1". The future is
    // completed at once with a configuration error.
    if (placementId == -1L) {
      fetchResultFuture.set(
        DisplayableFetchResult(
          FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Unsupported network instance id: $networkInstanceId")
        )
      )
      return fetchResultFuture
    }

    when(adType) {
      Constants.AdType.BANNER -> {
        // The load helpers are main-thread only, so they are queued on the UI executor. The future
        // returns now and is completed later by the load.
        uiThreadExecutorService.execute {
          loadBanner(placementId, this, fetchOptions, fetchResultFuture)
        }
      }
      Constants.AdType.INTERSTITIAL -> {
        uiThreadExecutorService.execute {
          loadInterstitial(placementId, this, fetchOptions, fetchResultFuture)
        }
      }
      Constants.AdType.REWARDED -> {
        uiThreadExecutorService.execute {
          loadRewarded(placementId, this, fetchOptions, fetchResultFuture)
        }
      }
      else -> {
        // Any other ad type fails immediately with an internal error.
        val message = "Creative Type $adType not supported."
        fetchResultFuture.set(DisplayableFetchResult(
          FetchFailure(RequestFailure.INTERNAL, message)
        ))
      }
    }
    return fetchResultFuture
  }

  /**
   * Stores the value for the consent JSON built in onStart and also pushes it to the SDK right
   * away, using the same 0/1 mapping.
   */
  override fun setGdprConsent(gdprConsent: Int) {
    this.gdprConsent = gdprConsent
    val consentJSONObject = JSONObject()
      when(gdprConsent) {
        0 -> {
          try {
            consentJSONObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, false)
          } catch (e: JSONException) {
            e.printStackTrace()
          }
        }
        1 -> {
          try {
            consentJSONObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, true)
          } catch (e: JSONException) {
            e.printStackTrace()
          }
        }
      }
    InMobiSdk.updateGDPRConsent(consentJSONObject)
  }
}
