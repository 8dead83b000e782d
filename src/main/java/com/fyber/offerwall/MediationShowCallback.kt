/*
 * Turns the outcome of mediating an ad into a show. On an error it reports a display failure.
 * Otherwise it clears the placement's cache and reports a show attempt for non-banners. It then
 * either asks the winning network adapter to show the ad or reports no fill. When the adapter's
 * display result arrives on the main-thread executor, onAdDisplayed stores the impression through
 * the frequency capper's database. For a banner refresh it also sends a refresh-success event. A
 * display that did not succeed completes the close listener with false.
 */
package com.fyber.offerwall

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.ShowOptions
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.user.UserInfo
import java.util.Date

/**
 * The placement id and ad type identify where failures and show events are reported;
 * startTimeMillis and showOptions only go into the ShowRequest built for the adapter.
 */
class MediationShowCallback(
  future: SettableFuture<AdResponse>,
  val mediationManager: MediationManager,
  val adType: Constants.AdType,
  val placementId: Int,
  val startTimeMillis: Long,
  val showOptions: ShowOptions
) : FutureUtils.Listener<AdResponse>(future) {

  /**
   * If both arguments are null, nothing is reported, because the response branch is guarded by a
   * null check.
   */
  override fun onComplete(response: AdResponse?, error: Exception?) {
    // an error occurred while mediating the ad
    if (error != null) {
      Logger.error("MediationManager - Mediation Failed", error)
      val trace = DisplayResult.Error(
        DisplayResult.ErrorType.REQUEST_ERROR,
        error.message ?: "Unknown",
        RequestFailure.UNKNOWN
      )

      // Mediation errors bypass the ShowRequest entirely, so no show-attempt event is sent for
      // them.
      mediationManager.notifyDisplayFailed(placementId, DisplayResult(trace), adType)
      return
    }

    response?.let {
      val showRequest = ShowRequest(it, startTimeMillis, showOptions)

      // If we're here, drop whatever was previously loaded on this placement
      mediationManager.cachedPlacements.removeCachedPlacement(placementId, adType)

      val mediationRequest = it.getMediationRequest()

      // let's check if we have any ads available from ad networks
      Logger.info("MediationManager - got waterfall result")
      var displayResult: DisplayResult? = null

      // Non-banner show attempts are reported before the fill check, so a no-fill result still
      // produces a SHOW_ATTEMPT event.
      if (adType != Constants.AdType.BANNER) {
        val ec = mediationManager.adEventReporter
        val event = ec.applyAutoRequestFlag(
          ec.eventFactory.create(EventType.SHOW_ATTEMPT),
          adType,
          placementId
        )
        event.requestData = ec.buildRequestInfo(showRequest.placementRequestResult.getMediationRequest())
        AdRequestDispatcher.dispatchRequest(ec.blockingEventSender, event, "event", event, false)
      }

      if (it.hasSuccessfulNetworkResult()) {
        Logger.info("MediationManager - waterfall has a fill")

        val networkResult = it.networkResult

        // A fill that lacks a network result or adapter throws instead of reporting a display
        // failure to the placement.
        if (networkResult == null || networkResult.networkAdapter == null) {
          throw IllegalStateException("MediationManager - attempting to show an ad on a network that was not started successfully")
        }

        // clear the expiration tracking registered for this auction
        mediationManager.adExpirationManager.timers[it.resolveFetchResult()]?.listeners?.clear()

        Logger.info("Winner - Network: ${networkResult.networkAdapter.marketingName}")
        Logger.info("MediationManager - calling network show on adapter: ${networkResult.networkAdapter}")

        // ATTEMPT
        if (!mediationRequest.isRefresh) {
          // Refresh requests skip the per-instance attempt event; only first-time shows report it.
          val ec = mediationManager.adEventReporter
          val event = ec.applyAutoRequestFlag(
            ec.eventFactory.create(EventType.SHOW_AD_INSTANCE_ATTEMPT),
            showRequest.adType,
            showRequest.adId
          )
          ec.applyResultToEvent(event, showRequest.placementRequestResult)
          event.auctionData = ec.buildAttributionHeaders(showRequest.placementRequestResult.resolveFetchResult())
          AdRequestDispatcher.dispatchRequest(ec.blockingEventSender, event, "event", event, false)
        }

        val networkModel = networkResult.networkModel

        // set the NetworkModel that was used for this MediationRequest
        mediationRequest.networkModel = networkModel
        // The network model and auction data are stored on the request before the adapter's show
        // call, so they are set by the time the display is registered and tracked below.
        mediationRequest.auctionData = it.resolveFetchResult()
        val adDisplay = networkResult.networkAdapter.show(
          networkModel.adType,
          networkModel.instanceId,
          showRequest
        )
        // The same AdDisplay is registered with the manager, attached to the request, carried in
        // the show event and tracked, so all of them observe one display lifecycle.
        mediationManager.registerDisplay(adDisplay, adType)

        mediationRequest.addDisplay(adDisplay)

        // SHOW
        mediationManager.adEvents.eventStream.sendEvent(AdEvents.AdShowEvent(showRequest, adDisplay))

        val cachedPlsHandler = mediationManager.cachedPlacements

        mediationManager.trackDisplay(
          cachedPlsHandler, mediationRequest, adDisplay, adType, placementId
        )

        // once the display result arrives, record the impression if the ad was shown
        adDisplay.adDisplayedListener.addListener({ displaySucceeded: Boolean?, displayError: Throwable? ->
          onAdDisplayed(
            mediationManager,
            showRequest,
            placementId,
            networkModel,
            mediationRequest,
            adType,
            networkResult,
            it,
            adDisplay,
            displaySucceeded,
            displayError
          )
        }, mediationManager.mainThreadExecutor)
        // Returning here skips the no-fill reporting below; the impression itself is recorded
        // later, when the display listener fires.
        return
      } else if (!mediationRequest.isCancelled()) {
        // Only reached for a non-cancelled request without a fill; a cancelled request leaves
        // displayResult null, so no failure callback or show event is sent.
        val trace = DisplayResult.Error(
          DisplayResult.ErrorType.REQUEST_ERROR,
          "No fill for this request",
          RequestFailure.NO_FILL
        )
        displayResult = DisplayResult(trace)

        // fail callback
        mediationRequest.sendDisplayFailed(displayResult)
      }

      // if this request was a banner refresh request no new impression is sent
      if (!mediationRequest.isRefresh ||
        adType != Constants.AdType.BANNER
      ) {
        // The condition is false only for a banner refresh; displayResult is non-null only in the
        // no-fill case above.
        displayResult?.let { result ->
          mediationManager.adEvents.eventStream.sendEvent(
            AdEvents.AdShowEvent(placementId, result, adType)
          )
        }
      }
    }
  }

  private companion object {
    /**
     * Runs on the main-thread executor once the display result is known; displaySucceeded must be
     * exactly true, so null or false (with or without displayError) takes the not-displayed path.
     */
    fun onAdDisplayed(
      mediationManager: MediationManager,
      showRequest: ShowRequest,
      placementId: Int,
      networkModel: NetworkModel,
      mediationRequest: MediationRequest,
      adType: Constants.AdType,
      networkResult: NetworkResult,
      adResponse: AdResponse,
      adDisplay: AdDisplay,
      displaySucceeded: Boolean?,
      displayError: Throwable?
    ) {
      // fetch the time right now
      val thisTimeMillis = System.currentTimeMillis()
      if (displaySucceeded == true) {
        // Set when the ad was displayed
        showRequest.showSuccessTimestamp = thisTimeMillis

        // store the impression in the past impressions table
        val frequencyCapper = mediationManager.frequencyCapper
        val adUnitId = networkModel.adUnitId
        val networkId = networkModel.networkId
        // The insert and close run while holding the frequency capper's lock, so they are
        // serialized with any other code that locks on it; the block yields the new row id, or -1
        // on a caught exception.
        val insertedRowId: Long = synchronized(frequencyCapper) {
          var database: SQLiteDatabase? = null
          try {
            database = frequencyCapper.dbHelper.writableDatabase
            val values = ContentValues()
            values.put("placement_id", placementId)
            values.put("ad_unit_id", adUnitId)
            values.put("network_id", networkId)
            // The timestamp is stored in whole seconds, for example 1,700,000,000,123 ms becomes
            // 1,700,000,000.
            values.put("timestamp", Date().time / 1000L)
            database!!.insert("past_impressions", null, values)
          } catch (e: SQLiteException) {
            Logger.error("SQLiteException when inserting in the database", e)
            -1L
          } catch (e: RuntimeException) {
            Logger.error("RuntimeException when inserting in the database", e)
            -1L
          } finally {
            // The database is closed in every case, including after a failed insert.
            database?.close()
          }
        }
        // SQLiteDatabase.insert returns -1 on failure and the catch blocks also yield -1, so only
        // a positive row id marks the impression store as updated.
        mediationRequest.setImpressionStoreUpdated(insertedRowId > 0L)

        // report a successful banner refresh
        if (mediationRequest.isRefresh
          && adType == Constants.AdType.BANNER
        ) {
          val ec = mediationManager.adEventReporter
          val auctionData = adResponse.resolveFetchResult()
          val requestAdType = mediationRequest.adType
          // The refresh-success event is tagged with the request's own ad type rather than the
          // callback's adType, though both are BANNER here.
          val refreshEvent = AnalyticsEventTagger.applyAutoRequestFlag(
            requestAdType,
            "mediationRequest.adType",
            mediationRequest,
            ec,
            ec.eventFactory.create(EventType.BANNER_REFRESH_SUCCESS),
            requestAdType
          )
          refreshEvent.requestData = ec.buildRequestInfo(mediationRequest)
          refreshEvent.instanceParams = ec.buildNetworkInfo(networkResult.networkModel)
          refreshEvent.auctionData = ec.buildAttributionHeaders(auctionData)
          refreshEvent.params["refresh_interval"] = mediationRequest.bannerRefreshInterval
          val pricingValue = networkResult.pricingValue
          // A missing or zero price is reported as null, for example 0.0 gives null while 1.25 is
          // sent as 1.25.
          refreshEvent.params["ecpm"] = if (pricingValue == null || pricingValue == 0.0) null else pricingValue
          refreshEvent.params["user_id"] = UserInfo.getUserId()
          AdRequestDispatcher.dispatchRequest(ec.blockingEventSender, refreshEvent, "event", refreshEvent, false)
        }
      } else {
        // the ad was not displayed: complete the close listener with false
        adDisplay.closeListener.set(false)
      }
    }
  }
}
