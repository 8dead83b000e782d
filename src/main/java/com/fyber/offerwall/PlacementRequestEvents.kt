/*
 * These are extension functions on AdEventReporter that build and send analytics events for a
 * placement request. Each one creates an event of its type, marks it with the auto-request flag
 * for the ad type and placement, and fills in instance, request or result data. It then attaches
 * freshly created privacy params and dispatches the event through the blocking sender with false.
 * Three private helpers share this sequence and are reached through thin public wrappers:
 * reportWaterfallAudit for audit start and skip, reportRequestResult for request outcomes, and
 * reportAuctionLoad for programmatic and exchange load events.
 */
package com.fyber.offerwall

import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement

/*
 * The events of a placement request (waterfall, auction answer, loads of its fill, outcome) that
 * PlacementRequest, WaterfallAuction, NonTraditionalNetworksRequest and PlacementAdLoader send
 * through the AdEventReporter, built as its own report functions build theirs.
 */

internal fun AdEventReporter.reportTpnFetchAttempt(mediationRequest: MediationRequest, networkModel: NetworkModel) {
    // The auto-request flag is keyed by the request's ad type and placement id.
    val event = eventFactory.create(EventType.TPN_FETCH_ATTEMPT)
        .applyAutoRequestFlag(mediationRequest.adType, mediationRequest.placementId)
    // Unlike the audit and marketplace events, this event carries the network model's details as
    // its instance params.
    event.instanceParams = buildNetworkInfo(networkModel)
    event.requestData = buildRequestInfo(mediationRequest)
    event.privacyParams = privacyParamsFactory.create()
    blockingEventSender.dispatch(event, false)
}

/**
 * This helper is shared by the audit start and skip events, which differ only in their event type.
 */
private fun AdEventReporter.reportWaterfallAudit(eventType: EventType, mediationRequest: MediationRequest, adUnitId: Int) {
    val event = eventFactory.create(eventType)
        .applyAutoRequestFlag(mediationRequest.adType, mediationRequest.placementId)
    // The instance params carry only the ad unit id, not any network details.
    event.instanceParams = AdUnitId(adUnitId)
    event.requestData = buildRequestInfo(mediationRequest)
    event.privacyParams = privacyParamsFactory.create()
    blockingEventSender.dispatch(event, false)
}

internal fun AdEventReporter.reportWaterfallAuditStarted(mediationRequest: MediationRequest, adUnitId: Int) =
    reportWaterfallAudit(EventType.WATERFALL_AUDIT_STARTED, mediationRequest, adUnitId)

internal fun AdEventReporter.reportWaterfallAuditSkipped(mediationRequest: MediationRequest, adUnitId: Int) =
    reportWaterfallAudit(EventType.WATERFALL_AUDIT_SKIPPED, mediationRequest, adUnitId)

internal fun AdEventReporter.reportMarketplaceDisabled(placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest) {
    // Here the flag comes from the Placement's ad type and id instead of from the request.
    val event = eventFactory.create(EventType.AUCTION_FAILURE_MARKETPLACE_DISABLED)
        .applyAutoRequestFlag(placement.adType, placement.id)
    event.instanceParams = AdUnitId(adUnit.id)
    event.requestData = buildRequestInfo(mediationRequest)
    event.privacyParams = privacyParamsFactory.create()
    blockingEventSender.dispatch(event, false)
}

/** An event about a request's outcome, with its age (from the end of the request) when it is a reuse. */
private fun AdEventReporter.reportRequestResult(eventType: EventType, adResponse: AdResponse, age: Long?) {
    val placement = adResponse.placement
    // The response's result data is applied on top of the flagged event before the timing params
    // are added.
    val event = applyResultToEvent(
        eventFactory.create(eventType).applyAutoRequestFlag(placement.adType, placement.id), adResponse
    )
    val params = event.params
    // Latency is requestedAtMs minus createdAtMs. For example, created at 1000 and requested at
    // 1350 gives 350.
    params["latency"] = adResponse.requestedAtMs - adResponse.createdAtMs
    // fill_source is written only when the response has a primary strategy, using the lowercased
    // name of that strategy.
    adResponse.primaryStrategy?.let { params["fill_source"] = it.name.lowercase() }
    // Only the cooldown event passes an age; fill and no-fill events leave the key out.
    age?.let { params["age"] = it }
    event.privacyParams = privacyParamsFactory.create()
    blockingEventSender.dispatch(event, false)
}

internal fun AdEventReporter.reportAdRequestFill(adResponse: AdResponse) =
    reportRequestResult(EventType.AD_REQUEST_FILL, adResponse, null)

internal fun AdEventReporter.reportAdRequestNoFill(adResponse: AdResponse) =
    reportRequestResult(EventType.AD_REQUEST_NO_FILL, adResponse, null)

/**
 * The age is the time elapsed since requestedAtMs. For example, with the clock at 5000 and the
 * request at 3500, the age is 1500.
 */
internal fun AdEventReporter.reportFillCooldown(adResponse: AdResponse) =
    reportRequestResult(EventType.FILL_COOLDOWN, adResponse, clockHelper.getCurrentTimeMillis() - adResponse.requestedAtMs)

/** A load event of the auction's fill: programmatic (with its model) or exchange (model null). */
private fun AdEventReporter.reportAuctionLoad(
    eventType: EventType,
    networkModel: NetworkModel?,
    placement: Placement,
    adUnit: AdUnit,
    mediationRequest: MediationRequest,
    auctionData: AuctionData?,
    params: Map<String, Any?>
) {
    // Exchange (FMP) events pass a null network model here, and programmatic (PMN) events pass
    // their model.
    val event = applyNetworkAndRequest(
        eventFactory.create(eventType).applyAutoRequestFlag(placement.adType, placement.id),
        networkModel, adUnit, mediationRequest, auctionData
    )
    // The extra params are added after the network and request data, so any key they share would
    // replace the earlier value.
    event.params.putAll(params)
    event.privacyParams = privacyParamsFactory.create()
    blockingEventSender.dispatch(event, false)
}

/**
 * Response success and load request events carry no extra params.
 */
internal fun AdEventReporter.reportPmnAuctionSuccess(
    networkModel: NetworkModel, placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData?
) = reportAuctionLoad(EventType.AUCTION_PMN_RESPONSE_SUCCESS, networkModel, placement, adUnit, mediationRequest, auctionData, emptyMap())

internal fun AdEventReporter.reportPmnLoadRequest(
    networkModel: NetworkModel, placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData?
) = reportAuctionLoad(EventType.PMN_LOAD_REQUEST, networkModel, placement, adUnit, mediationRequest, auctionData, emptyMap())

internal fun AdEventReporter.reportPmnLoadSuccess(
    networkModel: NetworkModel, placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData?,
    latency: Long
) = reportAuctionLoad(EventType.PMN_LOAD_SUCCESS, networkModel, placement, adUnit, mediationRequest, auctionData, mapOf("latency" to latency))

/**
 * The timeout is recorded in seconds, exactly as given, alongside the latency.
 */
internal fun AdEventReporter.reportPmnLoadTimeout(
    networkModel: NetworkModel, placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData?,
    latency: Long, timeoutSeconds: Int
) = reportAuctionLoad(
    EventType.PMN_LOAD_TIMEOUT, networkModel, placement, adUnit, mediationRequest, auctionData,
    mapOf("latency" to latency, "timeout" to timeoutSeconds)
)

internal fun AdEventReporter.reportPmnLateLoadSuccess(
    networkModel: NetworkModel, placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData?,
    latency: Long
) = reportAuctionLoad(EventType.PMN_LATE_LOAD_SUCCESS, networkModel, placement, adUnit, mediationRequest, auctionData, mapOf("latency" to latency))

/**
 * Each FMP event except the late load success also records whether the exchange fill was a
 * fallback.
 */
internal fun AdEventReporter.reportFmpResponseSuccess(
    placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData?, fallback: Boolean
) = reportAuctionLoad(
    EventType.AUCTION_FMP_RESPONSE_SUCCESS, null, placement, adUnit, mediationRequest, auctionData, mapOf("fallback" to fallback)
)

internal fun AdEventReporter.reportFmpLoadRequest(
    placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData?, fallback: Boolean
) = reportAuctionLoad(EventType.FMP_LOAD_REQUEST, null, placement, adUnit, mediationRequest, auctionData, mapOf("fallback" to fallback))

internal fun AdEventReporter.reportFmpLoadSuccess(
    placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData?, latency: Long, fallback: Boolean
) = reportAuctionLoad(
    EventType.FMP_LOAD_SUCCESS, null, placement, adUnit, mediationRequest, auctionData, mapOf("latency" to latency, "fallback" to fallback)
)

internal fun AdEventReporter.reportFmpLoadTimeout(
    placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData?, latency: Long,
    timeoutSeconds: Int, fallback: Boolean
) = reportAuctionLoad(
    EventType.FMP_LOAD_TIMEOUT, null, placement, adUnit, mediationRequest, auctionData,
    mapOf("latency" to latency, "timeout" to timeoutSeconds, "fallback" to fallback)
)

/**
 * The late load success records only its latency, with no fallback flag.
 */
internal fun AdEventReporter.reportFmpLateLoadSuccess(
    placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData?, latency: Long
) = reportAuctionLoad(EventType.FMP_LATE_LOAD_SUCCESS, null, placement, adUnit, mediationRequest, auctionData, mapOf("latency" to latency))
