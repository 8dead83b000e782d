/*
 * Turns each shown ad's outcome futures and streams into tracking-URL pings and analytics events.
 * onEvent receives show events and calls trackShow, which attaches listeners to the AdDisplay;
 * every listener runs on the shared executor. Each listener hits a tracking URL through HttpClient
 * and/or builds an AnalyticsEvent via AdEventReporter, which it dispatches through the blocking
 * sender. Per display, at most one path requests the impression URL: the billable-impression
 * listener if the display supports that callback, otherwise the displayed listener.
 */
package com.fyber.offerwall

import android.text.TextUtils
import com.fyber.fairbid.ads.ShowOptions
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.http.connection.HttpClient
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.user.UserInfo
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * Reports tracking events and triggers the tracking URLs of displayed ads.
 */
internal class TrackingEventReporter(
    executor: ScheduledThreadPoolExecutor,
    val eventReporter: AdEventReporter,
    val clock: Utils.ClockHelper
) : EventStream.EventListener<AdEvents.AdEvent> {

    /**
     * The scheduled pool is exposed as a plain ExecutorService. All listeners added in trackShow
     * and all tracking-URL requests run on it, and RewardTrackingListener reads it too.
     */
    val executor: ExecutorService = executor

    /**
     * Registers the tracking listeners on the ad display when the placement has a successful network result.
     */
    public fun trackShow(
        adDisplay: AdDisplay,
        mediationRequest: MediationRequest,
        showRequest: ShowRequest
    ) {
        val result: AdResponse = showRequest.placementRequestResult

        // Displays whose placement result lacks a successful network result get no listeners, so
        // none of the events below is ever reported for them.
        if (!result.hasSuccessfulNetworkResult()) {
            return
        }

        val placementAdType: Constants.AdType = result.placement.adType
        // All tracking URLs are read up front. A null or empty URL later just skips that ping.
        val trackingUrls = result.resolveFetchResult().trackingUrls

        val impressionUrl: String? = trackingUrls.impressionUrl
        // Fires once the display outcome is known. trackDisplayResult reports show success and may
        // ping the impression URL.
        adDisplay.adDisplayedListener.addListener({ displayed, error ->
            trackDisplayResult(
                mediationRequest,
                showRequest,
                adDisplay,
                impressionUrl,
                displayed,
                error
            )
        }, executor)

        // The billable listener is registered only when the display supports it, which is also why
        // trackDisplayResult then skips the impression ping.
        if (adDisplay.supportsBillableImpressionCallback()) {
            adDisplay.billableImpressionListener.addListener({ billable, error ->
                trackBillableImpression(impressionUrl, showRequest, billable, error)
            }, executor)
        }

        // Banners skip display-failure and close tracking. This check reads showRequest.adType,
        // while the click and reward branches read the placement's ad type.
        if (showRequest.adType != Constants.AdType.BANNER) {
            adDisplay.displayEventStream.firstEventFuture
                .addListener({ displayResult, error ->
                    trackDisplayFailure(showRequest, displayResult, error)
                }, executor)

            adDisplay.closeListener
                .addListener({ closed, throwable ->
                    trackClose(showRequest, closed, throwable)
                }, executor)
        }

        val clickUrl: String? = trackingUrls.clickUrl
        // Every banner click on the stream is tracked. Other formats hand only the first click
        // event to ClickTrackingListener.
        if (placementAdType == Constants.AdType.BANNER) {
            adDisplay.clickEventStream
                .addListener({ clicked ->
                    trackClick(clickUrl, showRequest, clicked)
                }, executor)
        } else {
            val future = adDisplay.clickEventStream.firstEventFuture
            future.addListener(
                ClickTrackingListener(this, adDisplay.clickEventStream.firstEventFuture, clickUrl, showRequest),
                executor
            )
        }

        val rewardUrl: String? = trackingUrls.rewardUrl
        // Only rewarded placements register RewardTrackingListener, which posts to rewardUrl and
        // reports completion.
        if (placementAdType == Constants.AdType.REWARDED) {
            val future: SettableFuture<Boolean> = adDisplay.rewardListener
            future.addListener(
                RewardTrackingListener(this, future, rewardUrl, showRequest),
                executor
            )
        }
    }

    override fun onEvent(event: AdEvents.AdEvent) {
        // Of the AdEvents, only type 1 (show) is handled, and others are ignored.
        if (event.eventType == 1) {
            val showEvent: AdEvents.AdShowEvent = event as AdEvents.AdShowEvent
            // Events flagged skipTracking, or carrying no AdDisplay, are dropped without tracking.
            if (!showEvent.skipTracking) {
                showEvent.adDisplay?.let { trackShow(it, showEvent.mediationRequest, showEvent.showRequest!!) }
            }
        }
    }

    private fun trackDisplayResult(
        mediationRequest: MediationRequest,
        showRequest: ShowRequest,
        adDisplay: AdDisplay,
        impressionUrl: String?,
        result: Boolean?,
        error: Throwable?
    ) {
        Logger.debug("TrackingEventReporter - result: $result")
        // Refreshes skip the show-success event, but they still ping the impression URL when the
        // display has no billable callback.
        if (java.lang.Boolean.TRUE == result) {
            if (!mediationRequest.isRefresh) {
                reportEvent(1, showRequest, null)
            }
            if (!adDisplay.supportsBillableImpressionCallback()) {
                if (!TextUtils.isEmpty(impressionUrl)) {
                    HttpClient.createHttpConnectionBuilder(impressionUrl)
                        .build()
                        .trigger(executor)
                } else {
                    Logger.debug("TrackingEventReporter - impression not being tracked for successfully shown ad because impression URL was not found")
                }
            }
        }
    }

    private fun trackBillableImpression(
        impressionUrl: String?,
        showRequest: ShowRequest,
        result: Boolean?,
        error: Throwable?
    ) {
        Logger.debug("TrackingEventReporter - billable impression: $result")
        // A true result both pings impressionUrl and reports event type 3. Unlike the displayed
        // path, this does not depend on isRefresh.
        if (java.lang.Boolean.TRUE == result) {
            if (!TextUtils.isEmpty(impressionUrl)) {
                HttpClient.createHttpConnectionBuilder(impressionUrl)
                    .build()
                    .trigger(executor)
            } else {
                Logger.debug("TrackingEventReporter - impression not being tracked for successfully shown ad because impression URL was not found")
            }

            reportEvent(3, showRequest, null)
        }
    }

    private fun trackDisplayFailure(showRequest: ShowRequest, result: DisplayResult?, error: Throwable?) {
        Logger.debug("TrackingEventReporter - DisplayResult: $result")

        // Only failures are handled. A TIMEOUT error gets a dedicated SHOW_FAIL_TIMEOUT event that
        // includes the display timeout.
        if (!result!!.isSuccess) {
            val displayError: DisplayResult.Error? = result.error
            if (displayError != null
                && displayError.errorType == DisplayResult.ErrorType.TIMEOUT
            ) {
                val timeout: Int = result.getDisplayTimeout()
                val now: Long = clock.currentTimeMillis()
                // Latency is measured from the show request and age from the placement request.
                // With now=10000, requestTimestamp=9000 and requestedAtMs=7500, latency is 1000 and
                // age is 2500.
                val latency: Long = now - showRequest.requestTimestamp
                val age: Long = now - showRequest
                    .placementRequestResult.requestedAtMs

                val notifyTimeout: AnalyticsEvent = eventReporter
                    .applyAutoRequestFlag(
                        eventReporter.eventFactory.create(EventType.SHOW_FAIL_TIMEOUT),
                        showRequest.adType,
                        showRequest.adId
                    )

                eventReporter.addAgeAndLatency(notifyTimeout, showRequest, latency, age)
                notifyTimeout.params.put("display_timeout", timeout.toLong())
                notifyTimeout.instanceParams =
                    eventReporter.buildNetworkInfo(
                        showRequest.placementRequestResult
                            .networkResult?.networkModel
                    )

                // The fallback fields are added only when a primary strategy exists. takeIf stores
                // an empty key as null.
                val primaryStrategy: AdResponse.FillStrategy? = showRequest
                    .placementRequestResult.primaryStrategy
                if (primaryStrategy != null) {
                    notifyTimeout.params.put(
                        "fallback",
                        primaryStrategy.isFallback
                    )
                    notifyTimeout.params.put(
                        "fallback_name",
                        primaryStrategy.key.takeIf { it.isNotEmpty() }
                    )
                }

                AdRequestDispatcher.dispatchRequest(
                    eventReporter.blockingEventSender,
                    notifyTimeout, "event", notifyTimeout, false
                )
            } else {
                // Any other error, including a failure that carries no error object, becomes event
                // type 2 with the result's message.
                reportEvent(2, showRequest, result.errorMessage)
            }
        }
    }

    private fun trackClose(showRequest: ShowRequest, result: Boolean?, throwable: Throwable?) {
        if (java.lang.Boolean.TRUE.equals(result)) {
            // Measured from the successful show rather than the request: showSuccessTimestamp 4000
            // and now 9500 give 5500.
            val latency: Long = clock.currentTimeMillis() - showRequest.showSuccessTimestamp
            val dismissEvent: AnalyticsEvent = eventReporter
                    .applyAutoRequestFlag(
                        eventReporter.eventFactory.create(EventType.AD_CLOSE),
                    showRequest.adType,
                    showRequest.adId
                )

            eventReporter.applyResultToEvent(
                dismissEvent,
                showRequest.placementRequestResult
            )
            dismissEvent.instanceParams =
                    eventReporter.buildNetworkInfo(
                        showRequest.placementRequestResult
                            .networkResult?.networkModel
                    )
            dismissEvent.params.put("latency", latency)

            AdRequestDispatcher.dispatchRequest(
                eventReporter.blockingEventSender,
                dismissEvent, "event", dismissEvent, false
            )
        }
    }

    internal fun trackClick(clickUrl: String?, showRequest: ShowRequest, result: Boolean?) {
        // A non-true result only logs. An empty click URL skips the ping, but the AD_CLICK event
        // is still sent.
        if (java.lang.Boolean.TRUE.equals(result)) {
            if (!TextUtils.isEmpty(clickUrl)) {
                HttpClient.createHttpConnectionBuilder(clickUrl)
                    .build()
                    .trigger(executor)
            }
            trackAdClick(showRequest)
        } else {
            Logger.debug("TrackingEventReporter - Click callback not successful")
        }
    }

    /**
     * Reports a show event: 1 = show success, 2 = show failure with [errorMessage], 3 = billable show success.
     */
    public fun reportEvent(eventType: Int, showRequest: ShowRequest, errorMessage: String?) {
        // Age and latency are computed for every type. Example: now 10000, requestTimestamp 9000
        // and requestedAtMs 7500 give latency 1000 and age 2500.
        val now: Long = clock.currentTimeMillis()
        val latency: Long = now - showRequest.requestTimestamp
        val age: Long = now - showRequest
            .placementRequestResult.requestedAtMs

        when (eventType) {
            1 -> {
                val showSuccess: AnalyticsEvent = eventReporter
                    .applyAutoRequestFlag(
                        eventReporter.eventFactory.create(EventType.SHOW_SUCCESS),
                        showRequest.adType,
                        showRequest.adId
                    )

                eventReporter.addAgeAndLatency(showSuccess, showRequest, latency, age)
                showSuccess.instanceParams =
                    eventReporter.buildNetworkInfo(
                        showRequest.placementRequestResult
                            .networkResult?.networkModel
                    )
                val networkResult: NetworkResult? = showRequest.placementRequestResult.networkResult
                val pricingValue: Double? = networkResult?.pricingValue
                // A missing or 0.0 pricing value is sent as a null ecpm. A value of 1.25 is sent
                // unchanged.
                val ecpm: Double? = if (pricingValue != null && pricingValue != 0.0) pricingValue else null
                showSuccess.params.put("ecpm", ecpm)
                showSuccess.params.put("user_id", UserInfo.getUserId())
                var options: ShowOptions? =
                    showRequest.showOptions
                // Custom parameters are attached only when show options exist and their map is
                // non-empty.
                if (options != null) {
                    if (options.getCustomParameters().isEmpty()) {
                        options = null
                    }
                    if (options != null) {
                        showSuccess.customParams =
                            CustomParamsHolder(
                                options.getCustomParameters()
                            )
                    }
                }

                // Same fallback fields as the timeout and failure events; an empty key becomes
                // null.
                val primaryStrategy: AdResponse.FillStrategy? = showRequest
                    .placementRequestResult.primaryStrategy
                if (primaryStrategy != null) {
                    showSuccess.params.put(
                        "fallback",
                        primaryStrategy.isFallback
                    )
                    showSuccess.params.put(
                        "fallback_name",
                        primaryStrategy.key.takeIf { it.isNotEmpty() }
                    )
                }
                AdRequestDispatcher.dispatchRequest(
                    eventReporter.blockingEventSender,
                    showSuccess,
                    "event",
                    showSuccess,
                    false
                )
            }
            2 -> {
                val showFailure: AnalyticsEvent = eventReporter
                    .applyAutoRequestFlag(
                        eventReporter.eventFactory.create(EventType.SHOW_FAIL_ERROR),
                        showRequest.adType,
                        showRequest.adId
                    )

                eventReporter.addAgeAndLatency(showFailure, showRequest, latency, age)
                // error_message can be null when the failing result carried no message.
                showFailure.params.put("error_message", errorMessage)
                showFailure.instanceParams =
                    eventReporter.buildNetworkInfo(
                        showRequest.placementRequestResult
                            .networkResult?.networkModel
                    )
                val primaryStrategy: AdResponse.FillStrategy? = showRequest
                    .placementRequestResult.primaryStrategy
                if (primaryStrategy != null) {
                    showFailure.params.put(
                        "fallback",
                        primaryStrategy.isFallback
                    )
                    showFailure.params.put(
                        "fallback_name",
                        primaryStrategy.key.takeIf { it.isNotEmpty() }
                    )
                }

                AdRequestDispatcher.dispatchRequest(
                    eventReporter.blockingEventSender,
                    showFailure,
                    "event",
                    showFailure,
                    false
                )
            }
            3 -> {
                // The billable event carries age, latency and network info, but no ecpm, custom
                // parameters or fallback fields.
                val billableShow: AnalyticsEvent = eventReporter
                    .applyAutoRequestFlag(
                        eventReporter.eventFactory.create(EventType.BILLABLE_SHOW_SUCCESS),
                        showRequest.adType,
                        showRequest.adId
                    )

                eventReporter.addAgeAndLatency(billableShow, showRequest, latency, age)
                billableShow.instanceParams =
                    eventReporter.buildNetworkInfo(
                        showRequest.placementRequestResult
                            .networkResult?.networkModel
                    )
                AdRequestDispatcher.dispatchRequest(
                    eventReporter.blockingEventSender,
                    billableShow,
                    "event",
                    billableShow,
                    false
                )
            }
            else -> {}
        }
    }

    public fun trackAdClick(showRequest: ShowRequest) {
        // Click latency counts from the successful show: a show at 3000 and a click at 3800 give
        // 800.
        val latency: Long = clock.currentTimeMillis() - showRequest.showSuccessTimestamp
        val clickEvent: AnalyticsEvent = eventReporter
                    .applyAutoRequestFlag(
                        eventReporter.eventFactory.create(EventType.AD_CLICK),
                showRequest.adType,
                showRequest.adId
            )

        eventReporter.applyResultToEvent(
            clickEvent,
            showRequest.placementRequestResult
        )
        clickEvent.instanceParams =
                    eventReporter.buildNetworkInfo(
                        showRequest.placementRequestResult
                            .networkResult?.networkModel
                    )
        clickEvent.params.put("latency", latency)

        AdRequestDispatcher.dispatchRequest(
            eventReporter.blockingEventSender,
            clickEvent, "event", clickEvent, false
        )
    }
}
