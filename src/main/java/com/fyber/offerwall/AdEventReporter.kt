/*
 * Builds analytics events for SDK start, mediation, auctions, fills, banners, test-suite screens
 * and crashes, then hands them to a sender. Most report methods follow one path: create an event
 * of the given type, tag a copy with the placement's auto-request override, attach request data,
 * network or ad-unit info and privacy params, add event-specific params, then pass it to the
 * blocking dispatcher. The start, start-fail and crash reports instead gather system params,
 * framework info and install metrics, then send through a RetryingTask whose response handler
 * receives the result and drives retries. A crash report is stored in the crash store before
 * sending and deleted only after a successful send, so sendSavedCrashReport can resend one that
 * was left behind. The companion holds the shared builders for request data, network info and
 * attribution headers, and the instance methods delegate to them.
 */
package com.fyber.offerwall

import android.text.TextUtils
import com.fyber.FairBid
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Framework
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.Executors

/**
 * Every constructor parameter is a read-only property, so the reporter keeps no mutable state of
 * its own; all per-report state lives in the AnalyticsEvent each method creates.
 */
class AdEventReporter internal constructor(
    internal val eventFactory: AnalyticsEvent.Factory,
    internal val privacyParamsFactory: BaseParams.Factory,
    private val ioExecutorService: ScheduledThreadPoolExecutor,
    internal val clockHelper: Utils.ClockHelper,
    internal val screenUtils: ScreenUtils,
    private val eventSender: EventSender,
    internal val blockingEventSender: EventDispatcher,
    private val startEventResponseHandler: StartEventResponseHandler,
    private val systemParamsProvider: SystemParamsProvider,
    private val foregroundRunnableFactory: PauseAwareRunnable.PauseAwareRunnableParams,
    private val trackingIDsUtils: TrackingIdsUtils,
    private val crashReportStore: CrashReportStore,
    private val installMetricsManager: InstallMetricsManager,
    private val fullscreenAdCloseTimestampTracker: FullscreenCloseTracker,
    private val autoRequestController: AutoRequestController,
    private val dataHolder: SessionData,
    private val fairBidStartOptions: MuteSettings
) {

    /**
     * Cheap params are set on the caller's thread. Everything slower is gathered on
     * ioExecutorService, and the send is then started from that thread, so this method returns
     * before the event is complete.
     */
    fun reportSdkStart() {
        val event = eventFactory.create(EventType.SDK_START)
        val pluginVersion = FairBid.getSdkPluginVersion()
        event.params["fairbid_sdk_plugin_version"] = pluginVersion
        val soomlaIntegrated = dataHolder.isIntegrated
        event.params["soomla_integrated"] = soomlaIntegrated
        // The same three base params are set in reportSdkStartFail and reportUncaughtException; a
        // change here likely belongs in all three.
        val advertisingIdDisabled = !fairBidStartOptions.limitedTracking
        event.params["advertising_id_disabled"] = advertisingIdDisabled

        // The event is still mutated inside this block after reportSdkStart has returned, so
        // nothing else should hold or send it.
        ioExecutorService.execute {
            val sysParams = systemParamsProvider.params
            event.params.putAll(sysParams)

            val frameworkName = Framework.framework
            // Framework info is attached only for a framework name other than null or "native"; a
            // null plugin version is reported as "unknown".
            if (frameworkName != null && frameworkName != "native") {
                val baseFramework = FrameworkInfo.fromString(frameworkName)
                val frameworkVersion = Framework.frameworkVersion
                val pluginVersion = Framework.pluginVersion
                event.frameworkInfo = FrameworkInfo(
                    baseFramework,
                    frameworkVersion,
                    pluginVersion ?: "unknown"
                )
            }

            event.installMetrics = installMetricsManager.metrics


            // The send is wrapped with the background signal and executor from
            // foregroundRunnableFactory instead of being run directly.
            val task = PauseAwareRunnable(
                Runnable {
                    eventSender.sendEvent(event, startEventResponseHandler)
                },
                foregroundRunnableFactory.contextReference.backgroundSignal,
                foregroundRunnableFactory.executor
            )
            val onSuccess = fun() {
                //no-op
            }
            // The success callback is an empty lambda, so nothing follows a successful start
            // report.
            val retryManager = RetryingTask(task, ioExecutorService, onSuccess)

            // The retry manager is registered on the shared start handler before start(), so a
            // response to the very first attempt already has the retry manager to report to.
            startEventResponseHandler.addCallback(retryManager)

            retryManager.start()
        }
    }

    /**
     * Same flow as reportSdkStart. The differences are that status code and error message are
     * added when present, and the response goes to a fresh ResponseCollector keyed by the event
     * type code instead of the shared start handler.
     */
    fun reportSdkStartFail(statusCode: Int, errorMessage: String?) {
        val event = eventFactory.create(EventType.SDK_START_FAIL)
        val pluginVersion = FairBid.getSdkPluginVersion()
        event.params["fairbid_sdk_plugin_version"] = pluginVersion
        val soomlaIntegrated = dataHolder.isIntegrated
        event.params["soomla_integrated"] = soomlaIntegrated
        val advertisingIdDisabled = !fairBidStartOptions.limitedTracking
        event.params["advertising_id_disabled"] = advertisingIdDisabled

        ioExecutorService.execute {
            val sysParams = systemParamsProvider.params
            event.params.putAll(sysParams)

            val frameworkName = Framework.framework
            if (frameworkName != null && frameworkName != "native") {
                val baseFramework = FrameworkInfo.fromString(frameworkName)
                val frameworkVersion = Framework.frameworkVersion
                val pluginVersion = Framework.pluginVersion
                event.frameworkInfo = FrameworkInfo(
                    baseFramework,
                    frameworkVersion,
                    pluginVersion ?: "unknown"
                )
            }

            // Int.MIN_VALUE marks a missing status code
            if (statusCode != Int.MIN_VALUE) {
                event.params["status_code"] = statusCode
            }
            // TextUtils.isEmpty is true for both null and "", so either one leaves error_message
            // out of the event.
            if (!TextUtils.isEmpty(errorMessage)) {
                event.params["error_message"] = errorMessage
            }

            event.installMetrics = installMetricsManager.metrics

            // A new collector per call keeps this retry loop apart from the callbacks on
            // startEventResponseHandler.
            val responseCollector = ResponseCollector(event.eventType.code)
            val task = PauseAwareRunnable(
                Runnable {
                    eventSender.sendEvent(event, responseCollector)
                },
                foregroundRunnableFactory.contextReference.backgroundSignal,
                foregroundRunnableFactory.executor
            )
            val onSuccess = fun() {
                //no-op
            }
            // The collector is given the retry manager before start(), in the same order as in
            // reportSdkStart.
            val retryManager = RetryingTask(task, ioExecutorService, onSuccess)
            responseCollector.addCallback(retryManager)
            retryManager.start()
        }
    }

    /**
     * Latency is the time since trackingIDsUtils.createTimeMs. For example, a create time of 1000
     * ms and a current time of 1450 ms give 450.
     */
    fun reportMediationStart(adapters: List<NetworkAdapter>?, cached: Boolean) {
        val deltaTimeMs = clockHelper.getCurrentTimeMillis() - trackingIDsUtils.createTimeMs
        val event = eventFactory.create(EventType.MEDIATION_START)
        event.params["cached"] = cached
        event.params["latency"] = deltaTimeMs

        // With a null or empty list there are no statuses to wait for, so the event goes out at
        // once. Otherwise, dispatch waits for the adapter status repository.
        if (adapters == null || adapters.isEmpty()) {
            blockingEventSender.dispatch(event, false)
        } else {
            val adapterStatusRepository = ServiceLocator.instance.getAdapterStatusRepository()
            // The listener runs on ioExecutorService once the repository's ready future completes;
            // only then are the adapter statuses built and the event dispatched.
            adapterStatusRepository.ready.addListener(
                {
                    event.adapterStatuses =
                        AdapterStatusReporter.buildAdapterStatuses(adapters, adapterStatusRepository, false)

                    blockingEventSender.dispatch(event, false)
                }, ioExecutorService
            )
        }
    }

    /**
     * Fill report carrying the fetch latency, cache flag, age and the model's tmn timeout, along
     * with the network info and request data from the shared builders.
     */
    fun reportTpnFetchFill(
        mediationRequest: MediationRequest,
        networkModel: NetworkModel,
        requestLatency: Long,
        cached: Boolean,
        age: Long
    ) {
        // applyAutoRequestFlag returns a copy, so every later write must target this returned
        // event, which is the one dispatched, not the factory result.
        val event: AnalyticsEvent = eventFactory.create(EventType.TPN_FETCH_FILL)
            .applyAutoRequestFlag(mediationRequest.adType, mediationRequest.placementId)
        event.instanceParams = buildNetworkInfo(networkModel)
        event.requestData = buildRequestInfo(mediationRequest)

        event.privacyParams = privacyParamsFactory.create()
        val params = event.params
        params["latency"] = requestLatency
        params["cached"] = cached
        params["age"] = age
        params["tmn_timeout"] = networkModel.tmnTimeout

        blockingEventSender.dispatch(event, false)
    }

    /**
     * Same as reportTpnFetchFill, plus an error_message param that is added only for a non-null,
     * non-empty message.
     */
    fun reportTpnFetchNoFill(
        mediationRequest: MediationRequest,
        networkModel: NetworkModel,
        latency: Long,
        cached: Boolean,
        age: Long,
        errorMessage: String?
    ) {
        val event: AnalyticsEvent = eventFactory.create(EventType.TPN_FETCH_NOFILL)
            .applyAutoRequestFlag(mediationRequest.adType, mediationRequest.placementId)
        event.instanceParams = buildNetworkInfo(networkModel)
        event.requestData = buildRequestInfo(mediationRequest)

        event.privacyParams = privacyParamsFactory.create()
        val params = event.params
        params["latency"] = latency
        params["cached"] = cached
        params["age"] = age
        params["tmn_timeout"] = networkModel.tmnTimeout
        if (errorMessage != null && !TextUtils.isEmpty(errorMessage)) {
            params["error_message"] = errorMessage
        }

        blockingEventSender.dispatch(event, false)
    }

    /**
     * Timeout report; unlike fill and no-fill, it has no age and no error message.
     */
    fun reportTpnFetchTimeout(
        mediationRequest: MediationRequest,
        networkModel: NetworkModel,
        latency: Long,
        cached: Boolean
    ) {
        val event: AnalyticsEvent = eventFactory.create(EventType.TPN_FETCH_TIMEOUT)
            .applyAutoRequestFlag(mediationRequest.adType, mediationRequest.placementId)
        event.instanceParams = buildNetworkInfo(networkModel)
        event.requestData = buildRequestInfo(mediationRequest)

        event.privacyParams = privacyParamsFactory.create()
        val params = event.params
        params["latency"] = latency
        params["tmn_timeout"] = networkModel.tmnTimeout
        params["cached"] = cached

        blockingEventSender.dispatch(event, false)
    }

    /**
     * The reason's text is reported under error_message.
     */
    fun reportTpnAdapterNotStarted(
        mediationRequest: MediationRequest,
        networkModel: NetworkModel,
        reason: NotStartedReason
    ) {
        val event: AnalyticsEvent = eventFactory.create(EventType.TPN_FETCH_ADAPTER_NOT_STARTED)
            .applyAutoRequestFlag(mediationRequest.adType, mediationRequest.placementId)
        event.instanceParams = buildNetworkInfo(networkModel)
        event.requestData = buildRequestInfo(mediationRequest)

        event.privacyParams = privacyParamsFactory.create()
        val params = event.params
        params["error_message"] = reason.text

        blockingEventSender.dispatch(event, false)
    }

    fun reportTpnUnsupportedAdType(
        mediationRequest: MediationRequest,
        networkModel: NetworkModel,
        errorMessage: String
    ) {
        val event: AnalyticsEvent = eventFactory.create(EventType.TPN_FETCH_UNSUPPORTED_AD_TYPE)
            .applyAutoRequestFlag(mediationRequest.adType, mediationRequest.placementId)
        event.instanceParams = buildNetworkInfo(networkModel)
        event.requestData = buildRequestInfo(mediationRequest)

        event.privacyParams = privacyParamsFactory.create()
        val params = event.params
        params["error_message"] = errorMessage

        blockingEventSender.dispatch(event, false)
    }

    /**
     * This report is not tagged with the auto-request flag and carries no privacy params. Its
     * network info comes from the request's own model, and its attribution headers come from the
     * request's auction data.
     */
    fun reportMissingMetadata(
        mediationRequest: MediationRequest,
        reason: MissingMetadataException.MissingMetadataReason
    ) {
        val event: AnalyticsEvent = eventFactory.create(EventType.SNOOPY_MISSING_METADATA)
        event.requestData = buildRequestInfo(mediationRequest)
        event.instanceParams = buildNetworkInfo(mediationRequest.networkModel)
        event.auctionData = buildAttributionHeaders(mediationRequest.auctionData)

        val params = event.params
        params["triggered_by"] = "impression"
        params["reason"] = reason.toString()

        blockingEventSender.dispatch(event, false)
    }


    /**
     * Passing null as the network model makes applyNetworkAndRequest use the ad unit id alone as
     * instance info.
     */
    fun reportFmpResponseFailure(
        placement: Placement,
        adUnit: AdUnit,
        mediationRequest: MediationRequest,
        auctionData: AuctionData?,
        errorMessage: String,
        fallback: Boolean
    ) {
        val event = eventFactory.create(EventType.AUCTION_FMP_RESPONSE_FAILURE)
            .applyAutoRequestFlag(placement.adType, placement.id)
        // applyNetworkAndRequest returns a new event, so the params below are written to
        // filledEvent, the one that is dispatched.
        val filledEvent: AnalyticsEvent = applyNetworkAndRequest(event, null, adUnit, mediationRequest, auctionData)

        filledEvent.privacyParams = privacyParamsFactory.create()
        val params = filledEvent.params
        params["error_message"] = errorMessage
        params["fallback"] = fallback

        blockingEventSender.dispatch(filledEvent, false)
    }

    /**
     * Same shape as reportFmpResponseFailure, with latency added.
     */
    fun reportFmpLoadError(
        placement: Placement,
        adUnit: AdUnit,
        mediationRequest: MediationRequest,
        auctionData: AuctionData?,
        errorMessage: String,
        latency: Long,
        fallback: Boolean
    ) {
        val event = eventFactory.create(EventType.FMP_LOAD_ERROR)
            .applyAutoRequestFlag(placement.adType, placement.id)
        val filledEvent: AnalyticsEvent = applyNetworkAndRequest(event, null, adUnit, mediationRequest, auctionData)

        filledEvent.privacyParams = privacyParamsFactory.create()
        val params = filledEvent.params
        params["latency"] = latency
        params["error_message"] = errorMessage
        params["fallback"] = fallback

        blockingEventSender.dispatch(filledEvent, false)
    }

    /**
     * Same as reportFmpLoadError but without the fallback flag.
     */
    fun reportFmpLateLoadError(
        placement: Placement,
        adUnit: AdUnit,
        mediationRequest: MediationRequest,
        auctionData: AuctionData?,
        errorMessage: String,
        latency: Long
    ) {
        val event = eventFactory.create(EventType.FMP_LATE_LOAD_ERROR)
            .applyAutoRequestFlag(placement.adType, placement.id)
        val filledEvent: AnalyticsEvent = applyNetworkAndRequest(event, null, adUnit, mediationRequest, auctionData)

        filledEvent.privacyParams = privacyParamsFactory.create()
        val params = filledEvent.params
        params["latency"] = latency
        params["error_message"] = errorMessage

        blockingEventSender.dispatch(filledEvent, false)
    }

    /**
     * Instance info is only the ad unit id. The auto-request tag is looked up from the request's
     * placement id.
     */
    fun reportAuctionResponseSuccess(
        mediationRequest: MediationRequest,
        adUnit: AdUnit,
        latency: Long,
        statusCode: Int,
        fallback: Boolean
    ) {
        val event: AnalyticsEvent = eventFactory.create(EventType.AUCTION_RESPONSE_SUCCESS)
            .applyAutoRequestFlag(mediationRequest.adType, mediationRequest.placementId)

        event.requestData = buildRequestInfo(mediationRequest)
        event.instanceParams = AdUnitId(adUnit.id)

        event.privacyParams = privacyParamsFactory.create()
        val params = event.params
        params["latency"] = latency
        params["status_code"] = statusCode
        params["fallback"] = fallback

        blockingEventSender.dispatch(event, false)
    }

    fun reportAuctionResponseError(
        placement: Placement,
        adUnit: AdUnit,
        mediationRequest: MediationRequest,
        timestampBeforeRequest: Long,
        statusCode: Int,
        errorMessage: String,
        fallback: Boolean
    ) {
        // Latency is measured here from the caller's pre-request timestamp. For example, 5000 ms
        // before the request and 5320 ms now give 320.
        val latency = clockHelper.getCurrentTimeMillis() - timestampBeforeRequest

        val event: AnalyticsEvent = eventFactory.create(EventType.AUCTION_RESPONSE_ERROR)
            .applyAutoRequestFlag(placement.adType, placement.id)

        event.requestData = buildRequestInfo(mediationRequest)
        event.instanceParams = AdUnitId(adUnit.id)

        event.privacyParams = privacyParamsFactory.create()
        val params = event.params
        params["latency"] = latency
        params["status_code"] = statusCode
        params["error_message"] = errorMessage
        params["fallback"] = fallback

        blockingEventSender.dispatch(event, false)
    }

    /**
     * Carries only request data, the ad unit id and privacy params; there are no extra params.
     */
    fun reportAuctionInvalidResponse(
        placement: Placement,
        adUnit: AdUnit,
        mediationRequest: MediationRequest
    )  {
        val event: AnalyticsEvent = eventFactory.create(EventType.AUCTION_INVALID_RESPONSE_ERROR)
            .applyAutoRequestFlag(placement.adType, placement.id)

        event.requestData = buildRequestInfo(mediationRequest)
        event.instanceParams = AdUnitId(adUnit.id)

        event.privacyParams = privacyParamsFactory.create()

        blockingEventSender.dispatch(event, false)
    }

    /**
     * Not tagged with the auto-request flag. When networkModel is null, the ad unit id stands in
     * as instance info.
     */
    fun reportAuctionFallback(
        networkModel: NetworkModel?,
        adUnit: AdUnit,
        mediationRequest: MediationRequest,
        reason: FallbackReason,
        fallbackName: String
    ) {
        val event: AnalyticsEvent = eventFactory.create(EventType.AUCTION_FALLBACK)
        event.instanceParams = if (networkModel == null) AdUnitId(adUnit.id) else buildNetworkInfo(networkModel)
        event.requestData = buildRequestInfo(mediationRequest)
        event.privacyParams = privacyParamsFactory.create()

        val params = event.params
        params["reason"] = reason.text
        params["fallback_name"] = fallbackName

        blockingEventSender.dispatch(event, false)
    }

    /**
     * The network model is null here, so instance info is the ad unit id. Privacy params are set
     * after error_message, which makes no difference because both are set before dispatch.
     */
    fun reportPmnAuctionFailure(placement: Placement,
                                adUnit: AdUnit,
                                mediationRequest: MediationRequest,
                                auctionData: AuctionData?,
                                errorMessage: String) {
        val event: AnalyticsEvent = applyNetworkAndRequest(
            eventFactory.create(EventType.AUCTION_PMN_RESPONSE_FAILURE)
                .applyAutoRequestFlag(placement.adType, placement.id),
            null,
            adUnit,
            mediationRequest,
            auctionData
        )

        val params = event.params
        params["error_message"] = errorMessage
        event.privacyParams = privacyParamsFactory.create()

        blockingEventSender.dispatch(event, false)
    }

    /**
     * Unlike the PMN auction failure, this report passes the real network model, so the event
     * carries full network info.
     */
    fun reportPmnLoadError(networkModel: NetworkModel,
                           placement: Placement,
                           adUnit: AdUnit,
                           mediationRequest: MediationRequest,
                           auctionData: AuctionData?,
                           errorMessage: String,
                           latency: Long) {
        val event: AnalyticsEvent = applyNetworkAndRequest(
            eventFactory.create(EventType.PMN_LOAD_ERROR)
                .applyAutoRequestFlag(placement.adType, placement.id),
            networkModel,
            adUnit,
            mediationRequest,
            auctionData
        )

        event.privacyParams = privacyParamsFactory.create()
        val params = event.params
        params["latency"] = latency
        params["error_message"] = errorMessage

        blockingEventSender.dispatch(event, false)
    }

    fun reportPmnLateLoadError(networkModel: NetworkModel,
                               placement: Placement,
                               adUnit: AdUnit,
                               mediationRequest: MediationRequest,
                               auctionData: AuctionData?,
                               errorMessage: String,
                               latency: Long) {
        val event: AnalyticsEvent = applyNetworkAndRequest(
            eventFactory.create(EventType.PMN_LATE_LOAD_ERROR)
                .applyAutoRequestFlag(placement.adType, placement.id),
            networkModel,
            adUnit,
            mediationRequest,
            auctionData
        )

        event.privacyParams = privacyParamsFactory.create()
        val params = event.params
        params["latency"] = latency
        params["error_message"] = errorMessage

        blockingEventSender.dispatch(event, false)
    }

    /**
     * Age is now minus the response's createdAtMs. For example, created at 2000 ms and discarded
     * at 9500 ms gives 7500.
     */
    fun reportFillDiscarded(placementRequestResult: AdResponse) {
        val creationTime = clockHelper.getCurrentTimeMillis()
        val age = creationTime - placementRequestResult.createdAtMs

        val placement = placementRequestResult.placement
        val event: AnalyticsEvent = eventFactory.create(EventType.FILL_DISCARDED)
            .applyAutoRequestFlag(placement.adType, placement.id)
        // applyResultToEvent writes into event in place, so its return value can be ignored here.
        applyResultToEvent(event, placementRequestResult)

        val params = event.params
        params["age"] = age

        event.privacyParams = privacyParamsFactory.create()

        blockingEventSender.dispatch(event, false)
    }



    /**
     * Follows the same rules as the companion's buildNetworkInfo and adds a details string, which
     * is passed through even when model is null.
     */
    fun buildDetailedNetworkInfo(model: NetworkModel?, details: String?): DetailedNetworkInfo {
        if (model == null) {
            val adUnit = AdUnit.DUMMY_AD_UNIT
            return DetailedNetworkInfo(adUnit.id, adUnit.name, "", null, null, details)
        }
        // A status of -1 is reported as null.
        val status = model.status.takeIf { it != -1 }
        // The floor is kept when it is non-zero or the network is NON_TRADITIONAL. A traditional
        // network with a floor of 0.0 gets null, while a NON_TRADITIONAL one with 0.0 keeps 0.0.
        val biddingFloor = model.takeIf { it.bidFloor != 0.0 || it.networkType == NetworkModel.NON_TRADITIONAL }?.bidFloor
        return DetailedNetworkInfo(model.adUnitId, model.name, model.instanceId, biddingFloor, status, details)
    }

    // Returns a copy of the event, tagged with the placement's auto-request setting when it has one
    internal fun AnalyticsEvent.applyAutoRequestFlag(
        adType: Constants.AdType,
        id: Int
    ): AnalyticsEvent {
        // Overrides are looked up by placement id only; the adType argument is not read here.
        val remoteIntegrationStatus =
            autoRequestController.placementAutoRequestOverrides[id]
        val event = this.copy()
        // With no override for the id, the copy has no auto_requesting_enabled key at all rather
        // than a false value.
        remoteIntegrationStatus?.let {
            event.params["auto_requesting_enabled"] = it
        }
        return event
    }

    /**
     * Instance info is built inline with the same status and floor rules as buildNetworkInfo.
     */
    fun reportAuctionRequest(
        mediationRequest: MediationRequest,
        latency: Long,
        placement: Placement,
        auditResult: WaterfallAuditResult,
        fallback: Boolean
    ) {
        val adUnit = auditResult.adUnit
        val networkResult = auditResult.networkResult
        // With a network result, the model's ad unit, name, instance, floor and status are used.
        // Without one, only the audit's ad unit id is set and the other fields are null.
        val instanceInfo = if (networkResult != null) {
            val networkModel = networkResult.networkModel
            val resStatus = networkModel.status.takeIf { it != -1 }
            val flooredModel = networkModel.takeIf {
                it.bidFloor != 0.0 || it.networkType == NetworkModel.NON_TRADITIONAL
            }
            val biddingFloor = flooredModel?.bidFloor
            NetworkInfo(
                networkModel.adUnitId,
                networkModel.name,
                networkModel.instanceId,
                biddingFloor,
                resStatus
            )
        } else {
            NetworkInfo(
                adUnit.id,
                null,
                null,
                null,
                null
            )
        }


        val event: AnalyticsEvent = eventFactory.create(EventType.AUCTION_REQUEST)
            .applyAutoRequestFlag(placement.adType, placement.id)
        event.requestData = buildRequestInfo(mediationRequest)
        event.instanceParams = instanceInfo

        event.privacyParams = privacyParamsFactory.create()
        val params = event.params
        params["latency"] = latency
        // Records whether this request was flagged as a fast first request.
        params["fast_first_request"] = mediationRequest.isFastFirstRequest
        params["fallback"] = fallback

        blockingEventSender.dispatch(event, false)
    }


    /**
     * Instance info is the network info when a model is given and the ad unit id otherwise.
     * Attribution headers fall back to all-null fields when auctionData is null.
     */
    internal fun applyNetworkAndRequest(
        event: AnalyticsEvent,
        networkModel: NetworkModel?,
        adUnit: AdUnit,
        mediationRequest: MediationRequest,
        auctionData: AuctionData?
    ): AnalyticsEvent {
        // This returns a new event and leaves `event` untouched. Callers must dispatch the returned
        // value.
        return event.copy(
            instanceParams = if (networkModel == null) AdUnitId(adUnit.id) else buildNetworkInfo(
                networkModel
            ),
            requestData = buildRequestInfo(mediationRequest),
            auctionData = buildAttributionHeaders(auctionData)
        )
    }


    /**
     * Unlike the start reports, all data is gathered synchronously on the calling thread. onDone
     * runs after a successful send, after a failed one, or, when the SDK has not started, right
     * after the report is stored.
     */
    internal fun reportUncaughtException(exception: Throwable, adapterPool: AdapterPool?, wrappedRunnable: Boolean, onDone: Runnable?) {
        val event = eventFactory.create(EventType.UNCAUGHT_EXCEPTION)
        val pluginVersion = FairBid.getSdkPluginVersion()
        event.params["fairbid_sdk_plugin_version"] = pluginVersion
        val soomlaIntegrated = dataHolder.isIntegrated
        event.params["soomla_integrated"] = soomlaIntegrated
        val advertisingIdDisabled = !fairBidStartOptions.limitedTracking
        event.params["advertising_id_disabled"] = advertisingIdDisabled
        
        val exClass = exception.javaClass
        event.params["exception_name"] = exClass.name

        val exReason = exception.localizedMessage
        event.params["exception_reason"] = exReason

        // The stack trace is rendered into a string through a PrintWriter that writes into a
        // StringWriter.
        val buffer = StringWriter()
        val printWriter = PrintWriter(buffer)
        exception.printStackTrace(printWriter)
        event.params["exception_stack_trace"] = buffer.buffer.toString()

        event.params["wrapped_runnable"] = wrappedRunnable
        // networks starts as an explicit null and is replaced only if adapter statuses are found
        // below.
        event.params["networks"] = null

        val systemParams = systemParamsProvider.params
        event.params.putAll(systemParams)

        event.installMetrics = installMetricsManager.metrics

        val frameworkName = Framework.framework
        if (frameworkName != null && frameworkName != "native") {
            val baseFramework = FrameworkInfo.fromString(frameworkName)
            val frameworkVersion = Framework.frameworkVersion
            val pluginVersion = Framework.pluginVersion
            event.frameworkInfo = FrameworkInfo(
                baseFramework,
                frameworkVersion,
                pluginVersion ?: "unknown"
            )
        }

        if (FairBid.hasStarted()) {
            val responseCollector = ResponseCollector(event.eventType.code)
            // A dedicated single-thread executor runs this send instead of ioExecutorService; it
            // is shut down in onSuccess.
            val executor = Executors.newSingleThreadScheduledExecutor()
            val uncaughtRetryManager = RetryingTask(
                Runnable {
                    // The report is saved before each send attempt, so it stays stored until
                    // onSuccess deletes it.
                    crashReportStore.saveCrashReport(event)
                    eventSender.sendEvent(event, responseCollector)
                },
                executor,
                fun() {
                    // noop
                }
            )
            responseCollector.addCallback(uncaughtRetryManager)

            // On success, the stored report is deleted and the executor is stopped. On failure,
            // only onDone runs, so the report stays saved for sendSavedCrashReport.
            val callback = object : ResponseHandler.RetryListener {
                override fun onSuccess() {
                    crashReportStore.deleteCrashReport()
                    onDone?.run()
                    executor.shutdown()
                }

                override fun onFailure() {
                    onDone?.run()
                }
            }
            responseCollector.add(callback)

            // When an adapter pool has a pending adapters future, start() waits for that future
            // and then for the status repository. In every other case, sending starts at once
            // without network statuses.
            if (adapterPool != null) {
                val adapterStatusesFuture = adapterPool.adaptersFuture
                if (adapterStatusesFuture != null) {
                    adapterStatusesFuture.addListener(
                        { adapters: List<NetworkAdapter>?, _: Throwable? ->
                            val adapterStatusRepository = ServiceLocator.instance.getAdapterStatusRepository()
                            adapterStatusRepository.ready.addListener(
                                {
                                    val adapterStatuses =
                                        AdapterStatusReporter.buildAdapterStatuses(adapters, adapterStatusRepository, true)
                                    // An empty status list leaves networks as null.
                                    if (adapterStatuses.isNotEmpty()) {
                                        event.params["networks"] = adapterStatuses.map { it.toParams() }
                                    }
                                    uncaughtRetryManager.start()
                                }, executor
                            )
                        },
                        executor
                    )
                } else {
                    uncaughtRetryManager.start()
                }
            } else {
                uncaughtRetryManager.start()
            }
        } else {
            // Before the SDK has started, nothing is sent: the report is only stored, and onDone
            // runs immediately.
            crashReportStore.saveCrashReport(event)
            onDone?.run()
        }
    }

    /** Sends the crash report saved while the SDK had not started (or not sent before), deleting it once sent. */
    internal fun sendSavedCrashReport() {
        // Returns early when no report is stored. No RetryingTask is set up here, and only a
        // success deletes the stored report, so after a failure it stays stored for a later call.
        val report = crashReportStore.savedCrashReport() ?: return
        val code = EventType.UNCAUGHT_EXCEPTION.code
        val responseCollector = ResponseCollector(code)
        responseCollector.add(object : ResponseHandler.RetryListener {
            override fun onSuccess() = crashReportStore.deleteCrashReport()

            override fun onFailure() {}
        })
        // The stored payload is sent with the UNCAUGHT_EXCEPTION type code as the event id header.
        eventSender.sendPayload(report, responseCollector, mapOf("X-FairBid-EventId" to code.toString()))
    }

    /**
     * Request data and instance info come from the show request's placement result, then age and
     * latency are added to the same event in place.
     */
    internal fun addAgeAndLatency(event: AnalyticsEvent, request: ShowRequest, latency: Long, age: Long) {
        applyResultToEvent(event, request.placementRequestResult)

        val params = event.params
        params["age"] = age
        params["latency"] = latency
    }

    /**
     * Carries only request data and the refresh interval; there is no instance info and no privacy
     * params.
     */
    fun reportBannerRefreshNoFill(mediationRequest: MediationRequest) {
        val event: AnalyticsEvent = eventFactory.create(EventType.BANNER_REFRESH_NO_FILL)
            .applyAutoRequestFlag(mediationRequest.adType, mediationRequest.placementId)

        event.requestData = buildRequestInfo(mediationRequest)
        val params = event.params
        params["refresh_interval"] = mediationRequest.bannerRefreshInterval

        blockingEventSender.dispatch(event, false)
    }

    fun reportBannerRefreshUiError(errorMessage: String, mediationRequest: MediationRequest) {
        val event: AnalyticsEvent = eventFactory.create(EventType.BANNER_REFRESH_UI_ERROR)
            .applyAutoRequestFlag(mediationRequest.adType, mediationRequest.placementId)

        event.requestData = buildRequestInfo(mediationRequest)
        // Unlike the no-fill report, this one also carries the network info of the request's own
        // model.
        event.instanceParams = buildNetworkInfo(mediationRequest.networkModel)
        val params = event.params
        params["refresh_interval"] = mediationRequest.bannerRefreshInterval
        params["error_message"] = errorMessage

        blockingEventSender.dispatch(event, false)
    }

    /**
     * Hide, unhide and destroy all go through reportBannerEvent, which carries request data and
     * the request's network info, with no params or privacy params.
     */
    fun hideBanner(mediationRequest: MediationRequest) = reportBannerEvent(EventType.BANNER_HIDE, mediationRequest)

    fun unhideBanner(mediationRequest: MediationRequest) = reportBannerEvent(EventType.BANNER_UNHIDE, mediationRequest)

    fun destroyBanner(mediationRequest: MediationRequest) = reportBannerEvent(EventType.BANNER_DESTROY, mediationRequest)

    private fun reportBannerEvent(eventType: EventType, mediationRequest: MediationRequest) {
        val event: AnalyticsEvent = eventFactory.create(eventType)
            .applyAutoRequestFlag(mediationRequest.adType, mediationRequest.placementId)
        event.requestData = buildRequestInfo(mediationRequest)
        event.instanceParams = buildNetworkInfo(mediationRequest.networkModel)
        blockingEventSender.dispatch(event, false)
    }

    /** A test-suite event; [network] and [instanceId] name the network instance it concerns, if any. */
    fun reportEvent(network: String?, instanceId: String?, eventType: EventType) {
        // Instance info is set only when network is non-null, using -1 as the ad unit id and no
        // floor or status. Test-suite events are not tagged with the auto-request flag.
        val event = eventFactory.create(eventType)
        if (network != null) event.instanceParams = NetworkInfo(-1, network, instanceId, null, null)
        blockingEventSender.dispatch(event, false)
    }

    /** The test suite showed the screen of [network]. */
    fun trackTestSuiteScreenShown(network: String) = reportEvent(network, null, EventType.TEST_SUITE_NETWORK_SCREEN_SHOWN)

    /** Returns a copy of [event] tagged with the placement's auto-request setting when it has one. */
    fun applyAutoRequestFlag(event: AnalyticsEvent, adType: Constants.AdType, id: Int): AnalyticsEvent =
        event.applyAutoRequestFlag(adType, id)

    // The builders below are also called on an instance.
    internal fun buildRequestInfo(request: MediationRequest): AdRequestData = AdEventReporter.buildRequestInfo(request)

    /**
     * Qualifying the call with AdEventReporter sends it to the companion; unqualified, the member
     * would resolve to itself and call itself.
     */
    internal fun buildNetworkInfo(model: NetworkModel?): NetworkInfo = AdEventReporter.buildNetworkInfo(model)

    internal fun buildAttributionHeaders(auctionData: AuctionData?): AttributionHeaders =
        AdEventReporter.buildAttributionHeaders(auctionData)

    internal fun applyResultToEvent(event: AnalyticsEvent, placementRequestResult: AdResponse): AnalyticsEvent =
        AdEventReporter.applyResultToEvent(event, placementRequestResult)

    /**
     * These builders read only their arguments and AdUnit.DUMMY_AD_UNIT, never reporter state.
     */
    companion object {
        // Banner size and refresh mode are null for requests without internal banner options. The
        // ad type is stored as the id from AdTypeMapper.
        internal fun buildRequestInfo(request: MediationRequest): AdRequestData {
            val internalBannerOptions = request.internalBannerOptions
            return AdRequestData(
                requestId = request.requestId,
                mediationSessionId = request.mediationSessionId,
                adType = AdTypeMapper.toId(request.adType),
                placementId = request.placementId,
                bannerSize = internalBannerOptions?.bannerSize,
                bannerRefreshOption = internalBannerOptions?.refreshMode
            )
        }

        // Mutates and returns the same event. Instance info comes from the network result's model
        // when there is one and from the ad unit id otherwise; request data comes from the
        // response's mediation request.
        internal fun applyResultToEvent(event: AnalyticsEvent, placementRequestResult: AdResponse): AnalyticsEvent {
            val networkData = placementRequestResult.networkResult
            val instanceParams: InterceptorReportSource = if (networkData != null) {
                buildNetworkInfo(networkData.networkModel)
            } else {
                AdUnitId(placementRequestResult.adUnit.id)
            }

            val requestData = buildRequestInfo(placementRequestResult.getMediationRequest())

            event.requestData = requestData
            event.instanceParams = instanceParams

            return event
        }

        /**
         * A null model falls back to AdUnit.DUMMY_AD_UNIT with an empty instance id and no floor or status.
         * The event therefore always carries network info.
         */
        internal fun buildNetworkInfo(model: NetworkModel?): NetworkInfo {
            if (model == null) {
                val adUnit = AdUnit.DUMMY_AD_UNIT
                return NetworkInfo(adUnit.id, adUnit.name, "", null, null)
            }
            // -1 marks a missing status
            val status = model.status.takeIf { it != -1 }
            // A floor of 2.5 is kept. A floor of 0.0 becomes null unless the network type is
            // NON_TRADITIONAL.
            val biddingFloor = model.takeIf { it.bidFloor != 0.0 || it.networkType == NetworkModel.NON_TRADITIONAL }?.bidFloor
            return NetworkInfo(model.adUnitId, model.name, model.instanceId, biddingFloor, status)
        }

        // Each of the five fields reads one header. A null auctionData, or a missing header,
        // leaves that field null.
        internal fun buildAttributionHeaders(auctionData: AuctionData?): AttributionHeaders {
            val headers = auctionData?.headers ?: emptyMap()
            return AttributionHeaders(
                adNetwork = headers["X-IA-AdNetwork"],
                adDomain = headers["X-IA-Adomain"],
                campaignId = headers["X-IA-Campaign-ID"],
                creativeId = headers["X-IA-Creative-ID"],
                sessionId = headers["X-IA-Session"]
            )
        }
    }
}
