/*
 * Runs one marketplace auction for a placement. It waits for the programmatic network adapters to
 * start and collects their session info. It then builds a JSON request body from user, privacy,
 * device, location, bid and session data and posts it to the auction endpoint. The caller gets
 * auctionResult from start, and handleAuctionResponse completes that future later on the scheduled
 * executor as a no-fill, a typed auction result or an exception. The programmatic network info
 * list built while sending is handed to the response handler, so a programmatic ad can be matched
 * to the networks that bid. Each finished auction is also posted to an event bus with an
 * AuctionFillStatus value.
 */
package com.fyber.offerwall

import android.text.TextUtils
import android.util.Pair
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.http.FairBidHttpUtils
import com.fyber.fairbid.http.connection.HttpClient
import com.fyber.fairbid.http.requests.DefaultUserAgentProvider
import com.fyber.fairbid.http.requests.JsonPostBodyProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Framework
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkInfo
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.ads.PMNAd
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.placements.WaterfallAuditResult
import com.fyber.fairbid.sdk.session.UserSessionTracker
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import com.fyber.fairbid.user.Gender
import com.fyber.fairbid.user.UserInfo
import com.fyber.marketplace.fairbid.bridge.MarketplaceAuctionParameters
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Holds the inputs for one auction. auctionResult is the future the caller waits on and the only
 * output; handleAuctionResponse completes it from the HTTP outcome.
 */
class AuctionRequest(
    val mediationRequest: MediationRequest,
    val programmaticNetworks: List<NetworkModel>,
    val placement: Placement,
    val adUnit: AdUnit,
    val exchangeData: Map<String, Any?>,
    val adapterPool: AdapterPool,
    val scheduledExecutor: ScheduledExecutorService,
    val clockHelper: Utils.ClockHelper,
    val idUtils: AdRequestContext,
    val analyticsReporter: AdEventReporter,
    val isFallback: Boolean,
    val demandTestAd: Boolean,
    logger: ObjectTaggedLogger?,
    val auctionResult: SettableFuture<BaseTimedResult>
) {

    /**
     * Uses the given logger when one is passed. Otherwise it builds one tagged "AuctionAgent"
     * whose prefix joins the placement's ad type, the placement name and this instance.
     */
    val logger = logger ?: ObjectTaggedLogger("AuctionAgent", this) { String.format("%s - %s - %s", placement.adType, placement.name, this) }
    /**
     * Wall-clock milliseconds at which start ran, zero until then. sendRequest subtracts the audit
     * timestamp from it, and handleAuctionResponse subtracts it from the completion time, so both
     * latencies are measured from this value.
     */
    var auctionStartTime: Long = 0

    /**
     * Records the start time, builds and sends the request, and returns auctionResult. The result
     * is not complete on return; the response listener sets it later. Because sendRequest blocks
     * while adapters finish starting, this call blocks for that long too.
     */
    fun start(
        auctionUrl: String,
        timeout: Int,
        auditResult: WaterfallAuditResult,
        disableMarketplace: Boolean,
        userSessionTracker: UserSessionTracker,
        trackingIdsUtils: TrackingIdsUtils,
        privacyStore: PrivacyStore
    ): SettableFuture<BaseTimedResult> {
        // Must be set before sendRequest, which reads it for the request-latency report.
        auctionStartTime = System.currentTimeMillis()
        logger.log("go")
        sendRequest(auctionUrl, timeout, auditResult, disableMarketplace, userSessionTracker, trackingIdsUtils, privacyStore)
        return auctionResult
    }

    /**
     * Builds the auction body and triggers the HTTP request, then attaches a listener that handles
     * the outcome. It returns before any response arrives.
     */
    fun sendRequest(
        auctionUrl: String,
        timeout: Int,
        auditResult: WaterfallAuditResult,
        disableMarketplace: Boolean,
        userSessionTracker: UserSessionTracker,
        trackingIdsUtils: TrackingIdsUtils,
        privacyStore: PrivacyStore
    ) {
        // The timeout-wrapped view of this future goes to the response handler, and the listener
        // at the end of this method waits on it. timeout is in seconds here.
        val startedAdaptersWithinTimeoutFuture = SettableFuture.create<AuctionRequestResponse>()
        val timeoutAwareFuture = FutureUtils.withTimeout(startedAdaptersWithinTimeoutFuture, scheduledExecutor, timeout.toLong(), TimeUnit.SECONDS)
        val adType = mediationRequest.adType
        val programmaticNetworkInfoList = mutableListOf<ProgrammaticNetworkInfo>()
        val adaptersFuturesList = mutableListOf<SettableFuture<Boolean>>()
        val adapterPoolList = mutableListOf<Pair<NetworkAdapter, NetworkModel>>()
        // Keeps only networks whose pooled adapter exists, is a ProgrammaticNetworkAdapter and
        // supports programmatic for this instance and request. A missing adapter is skipped
        // without a log line; an unsupported one is logged and skipped.
        for (network in programmaticNetworks) {
            // The lookup is synchronized on adapterPool, so it is serialised with any other code
            // that locks the same pool object.
            val instanceAdapter = synchronized(adapterPool) {
                adapterPool.getNetworkAdapter(network.name, true)
            }

            if (instanceAdapter != null) {
                if (instanceAdapter is ProgrammaticNetworkAdapter && instanceAdapter.supportsProgrammatic(network.instanceId, mediationRequest)) {
                    adapterPoolList.add(Pair(instanceAdapter, network))
                    // Each kept adapter contributes its started future, and all of them are
                    // awaited together below.
                    val adapterFuture = instanceAdapter.timeoutConstrainedAdapterStartedFuture
                    adaptersFuturesList.add(adapterFuture)
                } else {
                    logger.logFormatted(
                        "NetworkModel[%s] is defined as PMN for %s [%s] and ad type [%s], but does not support it!",
                        network.name,
                        instanceAdapter.instanceNameResource,
                        network.instanceId,
                        adType
                    )
                }
            }
        }
        // Becomes false if waiting throws or if an adapter's processing returns false. The request
        // is still sent either way, carrying whatever PMN info was gathered before that point.
        var allAdaptersProcessed: Boolean
        try {
            // Blocks the calling thread until every collected adapter future completes. With no
            // kept programmatic networks the list is empty.
            FutureUtils.awaitAll(adaptersFuturesList, scheduledExecutor).get()
            allAdaptersProcessed = true
            // Each iteration overwrites the flag, and the loop stops at the first adapter that
            // reports false, so later adapters add no session info. processPmnAdapter returns
            // false only when logging a start failure itself throws.
            for (pair in adapterPoolList) {
                val network = pair.second
                val instanceAdapter = pair.first
                allAdaptersProcessed = processPmnAdapter(instanceAdapter, network, adType, programmaticNetworkInfoList)
                if (!allAdaptersProcessed) {
                    break
                }
            }
        } catch (ignore: Exception) {
            allAdaptersProcessed = false
        }
        if (!allAdaptersProcessed) {
            logger.log("Something wrong happened while waiting for the adapters to start")
        }

        // The marketplace adapter supplies the bridge whose auction parameters fill most body
        // sections and whose user agent is sent with the request.
        val networkAdapter = adapterPool.getAdapter(Network.FYBERMARKETPLACE.canonicalName)

        val marketplaceAdapter = networkAdapter as MarketplaceAdapter
        val marketplaceParams = marketplaceAdapter.marketplaceBridge.getAuctionParameters(placement.id.toString())
        // Counts this auction in the session tracker before the contextual session data is
        // serialised further down.
        userSessionTracker.trackAuction()
        val marketplaceAuctionParameters: MarketplaceAuctionParameters = marketplaceParams!!
        val requestBody = JSONObject()

        val clientParams = JSONObject()
        // Each body section is built inside its own runCatching: a failure is logged, only that
        // section's key is left out, and the rest of the body is still sent. client_params is put
        // only at the end of this block, so a failure anywhere inside it drops the whole section.
        runCatching {
            // Age is sent only when known and not negative; gender only when it is male or female.
            UserInfo.getAgeFromBirthdate()?.takeIf { it >= 0 }?.let { clientParams.put("age", it) }
            UserInfo.getGender()?.takeIf { it == Gender.MALE || it == Gender.FEMALE }?.let { clientParams.put("gender", it.code) }
            clientParams.put("is_child", UserInfo.isChild())
            // A system property can add distributor_id, but only when it is set and non-empty.
            val distributorId = System.getProperty("fairbid.exchange.testEnvironmentConfiguration.portal")
            if (!distributorId.isNullOrEmpty()) {
                clientParams.put("distributor_id", distributorId)
            }
            // A null advertising id result puts JSON null under android_advertising_id instead of
            // omitting the key. The same result is reused below for the do-not-track flag.
            val advertisingIdInfo = idUtils.getAdvertisingIdInfo(500L)
            clientParams.put("bundle_id", marketplaceAuctionParameters.bundleId)
            clientParams.put("android_advertising_id", advertisingIdInfo?.id ?: JSONObject.NULL)
            // the app set id is optional, a failure to get it only gets traced
            val appSetIdInfo = runCatching { idUtils.appSetIdFuture.get(500L, TimeUnit.MILLISECONDS) }
                .onFailure { Logger.trace(it) }
                .getOrNull()
            // Both app set keys are added together, and only for a non-empty id; a failed or
            // timed-out lookup adds neither.
            if (appSetIdInfo != null && appSetIdInfo.id.isNotEmpty()) {
                clientParams.put("app_set_id", appSetIdInfo.id)
                clientParams.put("app_set_id_scope", appSetIdInfo.scope)
            }
            clientParams.put("publisher_supplied_user_id", UserInfo.getRawUserId())
            clientParams.put("install_id", trackingIdsUtils.installId())
            clientParams.put("sdk_session_id", trackingIdsUtils.sdkSessionId)
            clientParams.put("disable_marketplace", disableMarketplace)
            val privacyParams = JSONObject()
            // A consent value of -1 leaves the key out. 1 maps to true and any other value to
            // false, so 0 gives gdpr_privacy_consent false.
            val gdprConsent = PrivacyStore.toConsentValue(privacyStore.getGdprConsent())
            if (gdprConsent != -1) {
                privacyParams.put("gdpr_privacy_consent", gdprConsent == 1)
            }
            // A missing preference yields a null default. org.json's put with a null value removes
            // the key, so the key is simply absent.
            privacyParams.put("gdpr_consent_string", privacyStore.sdkPreferences.getString("gdpr_consent_string", null))
            privacyParams.put("us_privacy", privacyStore.defaultPreferences.getString("IABUSPrivacy_String", null))
            val lgpdConsent = PrivacyStore.toConsentValue(privacyStore.getLgpdConsent())
            if (lgpdConsent != -1) {
                privacyParams.put("lgpd_privacy_consent", lgpdConsent == 1)
            }
            // The limit-ad-tracking flag comes from the advertising id info when that lookup
            // returned something, otherwise from the marketplace parameters.
            val dnt = if (advertisingIdInfo != null) advertisingIdInfo.isLimitAdTrackingEnabled else marketplaceAuctionParameters.isLimitTrackingEnabled
            privacyParams.put("do_not_track", dnt)
            clientParams.put("privacy", privacyParams)
            requestBody.put("client_params", clientParams)
        }.onFailure { Logger.error("AuctionRequestBody - Error when converting client params to json", it) }

        val sdkParams = JSONObject()
        runCatching {
            // Each list is sent only when the bridge provides it; a null list leaves its key out.
            marketplaceAuctionParameters.supportedApis?.let { sdkParams.put("api", JSONArray(it)) }
            marketplaceAuctionParameters.supportedProtocols?.let { sdkParams.put("protocols", JSONArray(it)) }
            marketplaceAuctionParameters.supportedMimes?.let { sdkParams.put("mimes", JSONArray(it)) }
            requestBody.put("sdk_params", sdkParams)
        }.onFailure { Logger.error("AuctionRequestBody - Error when converting sdk params to json", it) }

        val deviceParams = JSONObject()
        runCatching {
            // Screen size, language and model come from the bridge. framework_name records which
            // framework the SDK runs under.
            deviceParams.put("height", marketplaceAuctionParameters.height)
            deviceParams.put("width", marketplaceAuctionParameters.width)
            deviceParams.put("language", marketplaceAuctionParameters.language)
            deviceParams.put("device_model", marketplaceAuctionParameters.deviceModel)
            deviceParams.put("framework_name", Framework.framework)
            marketplaceAuctionParameters.inputLanguages?.let { deviceParams.put("input_languages", JSONArray(it)) }
            requestBody.put("device_params", deviceParams)
        }.onFailure { Logger.error("AuctionRequestBody - Error when converting device params to json", it) }

        val locationParams = JSONObject()
        runCatching {
            // All location and carrier values are copied from the bridge as they are.
            locationParams.put("mobile_country_code", marketplaceAuctionParameters.mobileCountryCode)
            locationParams.put("mobile_network_code", marketplaceAuctionParameters.mobileNetworkCode)
            locationParams.put("network", marketplaceAuctionParameters.network)
            locationParams.put("latitude_longitude", marketplaceAuctionParameters.latitudeLongitude)
            locationParams.put("vertical_accuracy", marketplaceAuctionParameters.verticalAccuracy)
            locationParams.put("horizontal_accuracy", marketplaceAuctionParameters.horizontalAccuracy)
            locationParams.put("time_accuracy", marketplaceAuctionParameters.timeAccuracy)
            locationParams.put("carrier", marketplaceAuctionParameters.carrier)
            requestBody.put("location_params", locationParams)
        }.onFailure { Logger.error("AuctionRequestBody - Error when converting location params to json", it) }

        val requestParams = JSONObject()
        runCatching {
            // Test ads can be requested through this system property or through demandTestAd
            // further down; either sets demand_test_ad to true.
            if (System.getProperty("fairbid.exchange.testEnvironmentConfiguration.pmnTestMode") == "PMN_ENABLED") {
                requestParams.put("demand_test_ad", true)
            }
            requestParams.put("version", "2.2.0-fairbid-android-3.41.2")
            // Sends 1 when cleartext HTTP is not permitted and 0 when it is.
            requestParams.put("secure", if (!FairBidHttpUtils.isCleartextPermitted()) 1 else 0)
            requestParams.put("supported_types_bitwise", marketplaceAuctionParameters.supportedTypesBitwise)
            requestParams.put("ad_request_id", mediationRequest.requestId)
            requestBody.put("request_params", requestParams)
        }.onFailure { Logger.error("AuctionRequestBody - Error when converting client params to json", it) }

        val placementId = placement.id
        val unitId = adUnit.id
        val unitParams = JSONObject()
        runCatching {
            unitParams.put("app_version", marketplaceAuctionParameters.appVersion)
            unitParams.put("placement_id", placementId)
            unitParams.put("unit_id", unitId)
            requestBody.put("unit_params", unitParams)
        }.onFailure { Logger.error("AuctionRequestBody - Error when converting unit params to json", it) }

        val mediationAuctionData = JSONObject()
        runCatching {
            // Combines the waterfall audit bids, the PMN session info gathered above and the
            // caller's exchange data in one section.
            mediationAuctionData.put("mediation_bids", AuctionJsonUtils.mediationBidsToJson(auditResult))
            mediationAuctionData.put("pmn_bids", AuctionJsonUtils.programmaticBidsToJson(programmaticNetworkInfoList))
            mediationAuctionData.put("exchange_data", JSONObject(exchangeData))
            requestBody.put("mediation_auction_data", mediationAuctionData)
        }.onFailure { Logger.error("AuctionRequestBody - Error when converting mediation auction data to json", it) }

        val contextAdType = placement.adType
        // Session data is serialised relative to the current time in whole seconds, so 12,345 ms
        // becomes 12.
        val currentTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
        val contextualData = JSONObject()
        runCatching {
            contextualData.put("user_sessions", AuctionJsonUtils.sessionsToJson(userSessionTracker, contextAdType, currentTimeSeconds))
            requestBody.put("contextual_data", contextualData)
        }.onFailure { Logger.error("AuctionRequestBody - Error when converting contextual data to json", it) }

        // This step sits outside runCatching, so only a JSONException is caught here.
        val marketplaceEntry = marketplaceAuctionParameters.marketplaceEntry
        try {
            requestBody.put("marketplace_sdk_params", marketplaceEntry)
        } catch (e: JSONException) {
            Logger.error("AuctionRequestBody - Error when adding Marketplace SDK params to json", e)
        }
        // Runs after every section is built. It reads request_params back, or starts a new object
        // if that section failed, so the flag is set even when the earlier request section was
        // dropped.
        if (demandTestAd) {
            try {
                val requestParamsJson = requestBody.opt("request_params") as JSONObject? ?: JSONObject()
                requestParamsJson.put("demand_test_ad", true)
                requestBody.put("request_params", requestParamsJson)
            } catch (e: JSONException) {
                Logger.error("AuctionRequestBody - Error when converting request params to json", e)
            }
        }

        // The body is complete at this point, so the post body provider receives every section and
        // the test-ad flag.
        val postBodyProvider = JsonPostBodyProvider(requestBody)
        // A non-empty value of this system property replaces the given auction URL; null or empty
        // keeps auctionUrl.
        val endpointOverride = System.getProperty(AUCTION_ENDPOINT_OVERRIDE)
        val actualAuctionUrl = if (TextUtils.isEmpty(endpointOverride)) auctionUrl else endpointOverride
        // The handler receives the timeout-aware future and is later passed to
        // handleAuctionResponse. There its last status code and error message fill the error
        // reports.
        val auctionResponseHandler = AuctionResponseHandler(timeoutAwareFuture)
        val userAgentProvider = DefaultUserAgentProvider(marketplaceAdapter.marketplaceBridge)
        logger.log("Requesting ${placement.adType.toString().lowercase()} from Fyber Marketplace - $actualAuctionUrl")

        // Time from the waterfall audit to this auction's start. An audit stamped 10,000 ms and a
        // start at 10,250 ms report 250.
        val latency = auctionStartTime - auditResult.timestamp
        analyticsReporter.reportAuctionRequest(mediationRequest, latency, placement, auditResult, isFallback)
        // Only fallback auctions carry the X-FairBid-Fallback header; others send no extra
        // headers.
        val localHeaders = if (isFallback) mapOf("X-FairBid-Fallback" to "true") else emptyMap()

        // The request is triggered on the scheduled executor, so sendRequest does not wait for the
        // network call.
        HttpClient.createHttpConnectionBuilder(actualAuctionUrl)
            .withResponseHandler(auctionResponseHandler)
            .withPostBodyProvider(postBodyProvider)
            .withUserAgentProvider(userAgentProvider)
            .withHeaders(localHeaders)
            .build()
            .trigger(scheduledExecutor)
        // Runs on the scheduled executor once the timeout-aware future completes. It passes either
        // the response or the exception (such as a timeout), together with the PMN info that went
        // into pmn_bids.
        timeoutAwareFuture.addListener(SettableFuture.Listener<AuctionRequestResponse> { auctionRequestResponse, exception ->
            handleAuctionResponse(
                this@AuctionRequest,
                auctionResponseHandler,
                programmaticNetworkInfoList,
                timeout,
                auctionRequestResponse,
                exception
            )
        }, scheduledExecutor)
    }

    /**
     * Returns true after handling one adapter, whether or not it contributed session info. Only an
     * exception routes to logStartFailure, whose result is returned instead.
     */
    private fun processPmnAdapter(instanceAdapter: NetworkAdapter,
                                  network: NetworkModel,
                                  adType: Constants.AdType,
                                  programmaticNetworkInfoList: MutableList<ProgrammaticNetworkInfo>
    ): Boolean {
        try {
            val programmaticNetworkAdapter = instanceAdapter as ProgrammaticNetworkAdapter
            // The future is already complete after awaitAll, so this get does not wait. A failed
            // future throws here and is handled by the catch below.
            val hasStarted = instanceAdapter.timeoutConstrainedAdapterStartedFuture.get()
            if (hasStarted) {
                val fetchConstraints = instanceAdapter.programmaticFetchConstraintsWhileShowing()
                val onScreenAdTracker = instanceAdapter.onScreenAdTracker
                val name = instanceAdapter.marketingName
                // Checks whether the adapter may fetch while an ad is on screen. A refused fetch
                // is logged and contributes nothing, yet still counts as processed.
                if (ScreenConstraintsChecker.isFetchAllowed(fetchConstraints, onScreenAdTracker, network.instanceId, network.adType, name)) {
                    // A null session info leaves this network out of pmn_bids without any log
                    // line.
                    programmaticNetworkAdapter.getProgrammaticSessionInfo(network, mediationRequest)?.let { programmaticNetworkSessionInfo ->
                        val programmaticNetworkInfo = createProgrammaticNetworkInfo(network, programmaticNetworkSessionInfo, instanceAdapter, adType)
                        programmaticNetworkInfoList.add(programmaticNetworkInfo)
                    }
                } else {
                    logger.logFormatted(
                        "NetworkModel[%s] is defined as PMN for %s [%s] and ad type [%s], but the adapter does not support requesting while showing!",
                        network.name,
                        instanceAdapter.instanceNameResource,
                        network.instanceId,
                        adType
                    )
                }
                return true
            } else {
                logger.logFormatted(
                    "NetworkModel[%s] is defined as PMN for %s [%s] and ad type [%s], but the adapter is not started!",
                    network.name,
                    instanceAdapter.instanceNameResource,
                    network.instanceId,
                    adType
                )
                return true
            }
        } catch (e: Exception) {
            return logStartFailure(instanceAdapter, network, adType, e)
        }
    }

    /**
     * Returns true once the failure is logged. It returns false only if formatting or logging
     * throws, which makes sendRequest stop processing further adapters.
     */
    private fun logStartFailure(instanceAdapter: NetworkAdapter, network: NetworkModel, adType: Constants.AdType, e: Throwable): Boolean {
        try {
            logger.logFormatted(
                "NetworkModel[%s] is defined as PMN for %s [%s] and ad type [%s], but the adapter is not started %s!",
                network.name,
                instanceAdapter.instanceNameResource,
                network.instanceId,
                adType,
                if (FutureUtils.isTimeoutException(e)) "yet" else "- error message ->" + e.message
            )
            return true
        } catch (ex: Exception) {
            return false
        }
    }

    companion object {

        /**
         * Name of the system property that sendRequest reads to override the auction endpoint.
         */
        private val AUCTION_ENDPOINT_OVERRIDE = "fairbid.exchange.endpoint"

        /**
         * Turns the listener's outcome into the auction result and analytics. A non-null response
         * is handled first, then a non-null exception, and when both are null only an error report
         * is sent. For a response, 204 means no fill and an empty body fails with EmptyResponse.
         * Otherwise the X-IA-Ad-Type header decides how the body is parsed and validated.
         */
        fun handleAuctionResponse(
            auction: AuctionRequest,
            auctionResponseHandler: AuctionResponseHandler,
            programmaticNetworkInfoList: List<ProgrammaticNetworkInfo>,
            timeout: Int,
            auctionRequestResponse: AuctionRequestResponse?,
            exception: Throwable?
        ) {
            val reporter = auction.analyticsReporter
            val placement = auction.placement
            val adUnit = auction.adUnit
            val mediationRequest = auction.mediationRequest
            val isFallback = auction.isFallback
            val startTime = auction.auctionStartTime
            val result = auction.auctionResult

            val end = System.currentTimeMillis()
            // Milliseconds since start; used in the success report and the timeout event.
            val latency = end - startTime
            if (auctionRequestResponse != null) {
                reporter.reportAuctionResponseSuccess(
                    mediationRequest,
                    adUnit,
                    latency,
                    auctionRequestResponse.statusCode,
                    isFallback
                )
                // A 204 is treated as no fill: NO_FILL is posted, an AUCTION_NO_FILL event is
                // sent, and the result is a NoFillAuctionResult spanning start to now.
                if (auctionRequestResponse.statusCode == 204) {
                    postAuctionFinished(placement.id, AuctionFillStatus.NO_FILL)
                    auction.logger.log("Request success - returned `no fill` response - 204")
                    val noFill = reporter.applyAutoRequestFlag(
                        reporter.eventFactory.create(
                            EventType.AUCTION_NO_FILL
                        ), placement.adType, placement.id
                    )
                    // The no-fill event carries the request info, ad unit id, current privacy
                    // params and fallback flag. It is dispatched through the blocking event
                    // sender.
                    noFill.requestData = AdEventReporter.buildRequestInfo(mediationRequest)
                    noFill.instanceParams = AdUnitId(adUnit.id)
                    noFill.privacyParams = reporter.privacyParamsFactory.create()
                    noFill.params.put("fallback", isFallback)
                    AdRequestDispatcher.dispatchRequest(reporter.blockingEventSender, noFill, "event", noFill, false)
                    result.set(NoFillAuctionResult(startTime, end))
                } else {
                    // A body with no keys goes to the EmptyResponse branch further down.
                    if (auctionRequestResponse.response.length() > 0) {
                        auction.logger.logFormatted(
                            "Request success - returned status code -> %d - response -> %s",
                            auctionRequestResponse.statusCode,
                            auctionRequestResponse.response.toString()
                        )
                        val responseJson = auctionRequestResponse.response
                        val headers: Map<String, String> =
                            auctionRequestResponse.headers
                        val adTypeString = headers["X-IA-Ad-Type"]
                        // A missing, empty or non-numeric header gives null, which maps to
                        // UNKNOWN. For example "14" maps to TMN and "6" maps to DTX.
                        val adTypeCode: Int? = if (adTypeString.isNullOrEmpty()) null else adTypeString.toIntOrNull()
                        val adType = when (adTypeCode) {
                            11 -> AuctionData.AuctionAdType.PMN
                            14 -> AuctionData.AuctionAdType.TMN
                            4, 6, 8, 15 -> AuctionData.AuctionAdType.DTX
                            else -> AuctionData.AuctionAdType.UNKNOWN
                        }
                        // A non-numeric session timeout header yields null, the same as a missing
                        // header.
                        val mediationTimeoutHeaderValue = headers["X-IA-SESSION-TIMEOUT"]
                        var mediationSessionTimeout: Long? = null
                        if (mediationTimeoutHeaderValue != null) {
                            mediationSessionTimeout = mediationTimeoutHeaderValue.toLongOrNull()
                        }
                        // Tracking URLs come from the top-level impression, click and completion
                        // fields.
                        val trackingUrls = if (responseJson == null) TrackingUrls.NO_TRACKING else {
                            TrackingUrls(
                                responseJson.optString("impression"),
                                responseJson.optString("click"),
                                responseJson.optString("completion")
                            )
                        }
                        val auctionJson = Utils.getJSONEntryOrEmpty(responseJson, "auction")
                        // The price defaults to 0.0 when the auction entry has no pricing_value.
                        val pricingValue = auctionJson.optDouble("pricing_value", 0.0)
                        // TMN data is built from tracking, price and headers only. DTX and PMN
                        // also read the ad markup and the auction entry, and UNKNOWN keeps only a
                        // timestamp.
                        val auctionResponse: AuctionData =
                            if (adType == AuctionData.AuctionAdType.TMN) {
                                AuctionData.Tmn(
                                    trackingUrls,
                                    pricingValue,
                                    adType,
                                    headers,
                                    mediationSessionTimeout,
                                    System.currentTimeMillis()
                                )
                            } else {
                                // hasAd records whether the body has an ad key at all. Separately,
                                // markup is an empty string when the ad entry has none.
                                val hasAd = responseJson.has("ad")
                                val auctionDataJson = responseJson.optJSONObject("auction")
                                val adJson = Utils.getJSONEntryOrEmpty(responseJson, "ad")
                                val markup = adJson.optString("markup", "")
                                if (adType == AuctionData.AuctionAdType.DTX) {
                                    AuctionData.Dtx(
                                        trackingUrls,
                                        headers["X-IA-Adomain"],
                                        headers["X-IA-Creative-ID"],
                                        headers["X-IA-Campaign-ID"],
                                        headers["X-IA-AdNetwork"],
                                        pricingValue,
                                        hasAd,
                                        auctionDataJson,
                                        adType,
                                        markup,
                                        headers,
                                        mediationSessionTimeout,
                                        System.currentTimeMillis()
                                    )
                                } else if (adType == AuctionData.AuctionAdType.PMN) {
                                    // Only PMN data carries the pmn entry, which pmnJson reads
                                    // back when the ad is built.
                                    val pmnJson = Utils.getJSONEntryOrEmpty(responseJson, "pmn")
                                    AuctionData.Pmn(
                                        trackingUrls,
                                        pmnJson,
                                        pricingValue,
                                        hasAd,
                                        auctionDataJson,
                                        adType,
                                        markup,
                                        headers,
                                        mediationSessionTimeout,
                                        System.currentTimeMillis()
                                    )
                                } else {
                                    AuctionData.Unknown(System.currentTimeMillis())
                                }
                            }
                        // validate decides between filling the result and failing it with
                        // InvalidResponse; the posted fill status follows the same split.
                        val invalidReason = auctionResponse.validate()
                        if (invalidReason.isValid()) {
                            // Taken after validation and used as the end time of each successful
                            // result.
                            val completion = System.currentTimeMillis()
                            postAuctionFinished(placement.id, AuctionFillStatus.FILL)
                            when (auctionResponse.adType()) {
                                AuctionData.AuctionAdType.TMN -> {
                                    // TMN sends an AUCTION_TMN_FILL_RESPONSE event and wraps the
                                    // tracking URLs and the data in an AuctionResult.
                                    val tmnFill = reporter.applyAutoRequestFlag(
                                        reporter.eventFactory.create(EventType.AUCTION_TMN_FILL_RESPONSE),
                                        placement.adType,
                                        placement.id
                                    )
                                    tmnFill.requestData = AdEventReporter.buildRequestInfo(mediationRequest)
                                    tmnFill.instanceParams = AdUnitId(adUnit.id)
                                    tmnFill.privacyParams = reporter.privacyParamsFactory.create()
                                    AdRequestDispatcher.dispatchRequest(reporter.blockingEventSender, tmnFill, "event", tmnFill, false)
                                    result.set(
                                        AuctionResult(
                                            auctionResponse.trackingUrls(),
                                            startTime,
                                            completion,
                                            auctionResponse
                                        )
                                    )
                                }

                                AuctionData.AuctionAdType.PMN -> {
                                    try {
                                        val pmnJson = auctionResponse.pmnJson()
                                        val markup = auctionResponse.markup()
                                        val price = auctionResponse.pricingValue()
                                        // The PMN ad is built from markup, PMN JSON and price, and
                                        // is matched against the programmatic network infos that
                                        // went into pmn_bids.
                                        val ad = PMNAd.fromJson(markup, pmnJson, price, programmaticNetworkInfoList)
                                        result.set(
                                            AuctionSuccess(
                                                ad,
                                                auction.programmaticNetworks,
                                                startTime,
                                                completion,
                                                auctionResponse
                                            )
                                        )
                                    } catch (jsonException: JSONException) {
                                        // A JSON error is reported and mapped to JsonParseError.
                                        // Any other exception is reported and mapped to
                                        // RequestError with its message, or an empty string when
                                        // it has none.
                                        reporter.reportPmnAuctionFailure(
                                            placement, adUnit, mediationRequest, auctionResponse, "There was a problem parsing the json for a programmatic response"
                                        )
                                        result.setException(AdapterErrors.JsonParseError())
                                    } catch (e: Exception) {
                                        val message = if (e.message == null) "" else e.message!!
                                        reporter.reportPmnAuctionFailure(
                                            placement,
                                            adUnit,
                                            mediationRequest,
                                            auctionResponse,
                                            message
                                        )
                                        result.setException(AdapterErrors.RequestError(message))
                                    }
                                }

                                AuctionData.AuctionAdType.DTX -> {
                                    // DTX passes the raw response body and headers on, together
                                    // with the parsed price.
                                    val bidResponse = BidResponse(
                                        auctionRequestResponse.response,
                                        auctionRequestResponse.headers,
                                        auctionResponse.pricingValue()
                                    )
                                    // Uses the same start and completion times as the other fill
                                    // types.
                                    result.set(MarketplaceAuctionData(bidResponse, startTime, completion, auctionResponse))
                                }

                                AuctionData.AuctionAdType.UNKNOWN -> {}
                            }
                        } else {
                            // Invalid data posts ERROR and reports by ad type, with TMN reporting
                            // nothing here. The result then fails with the validation message.
                            postAuctionFinished(placement.id, AuctionFillStatus.ERROR)
                            when (auctionResponse.adType()) {
                                AuctionData.AuctionAdType.PMN -> reporter.reportPmnAuctionFailure(
                                    placement,
                                    adUnit,
                                    mediationRequest,
                                    auctionResponse,
                                    invalidReason.message()
                                )

                                AuctionData.AuctionAdType.UNKNOWN -> reporter.reportAuctionInvalidResponse(
                                    placement, adUnit, mediationRequest
                                )

                                AuctionData.AuctionAdType.DTX -> reporter.reportFmpResponseFailure(
                                    placement,
                                    adUnit,
                                    mediationRequest,
                                    auctionResponse,
                                    invalidReason.message(),
                                    isFallback
                                )

                                AuctionData.AuctionAdType.TMN -> {}
                            }
                            // The message from validate becomes the InvalidResponse message for
                            // every ad type.
                            result.setException(AdapterErrors.InvalidResponse(invalidReason.message()))
                        }
                    } else {
                        // An empty body is reported as invalid. The result fails with
                        // EmptyResponse carrying the handler's last error message, or an empty
                        // string.
                        reporter.reportAuctionInvalidResponse(placement, adUnit, mediationRequest)
                        auction.logger.logFormatted(
                            "Request finish - returned status code -> %s - empty response",
                            auctionRequestResponse.statusCode
                        )
                        val message = if (auctionResponseHandler.lastErrorMessage == null) "" else auctionResponseHandler.lastErrorMessage!!
                        result.setException(AdapterErrors.EmptyResponse(message))
                    }
                }
            }
            // Checked separately from the response, so both branches run if the listener supplies
            // both.
            if (exception != null) {
                if (FutureUtils.isTimeoutException(exception)) {
                    // timeout is in seconds, the same unit used to build the timeout-aware future.
                    auction.logger.log("Auction request timed out after $timeout seconds")
                    // With a cause, that cause is used as the TimeoutException. The timeout event
                    // and TIMEOUT status are emitted only when setException reports that it set
                    // the result, so an already-completed result is not reported again as a
                    // timeout.
                    if (exception.cause != null) {
                        val timeoutException = exception.cause as TimeoutException?
                        if (result.setException(AdapterErrors.Timeout(timeoutException!!))) {
                            postAuctionFinished(placement.id, AuctionFillStatus.TIMEOUT)
                            val requestTimeout =
                                reporter.eventFactory.create(EventType.AUCTION_REQUEST_TIMEOUT)
                            val adapterEvent = AnalyticsEventTagger.applyAutoRequestFlag(
                                mediationRequest.adType, "mediationRequest.adType", mediationRequest, reporter, requestTimeout, mediationRequest.adType
                            )
                            adapterEvent.requestData = AdEventReporter.buildRequestInfo(mediationRequest)
                            adapterEvent.instanceParams = AdUnitId(adUnit.id)
                            adapterEvent.privacyParams = reporter.privacyParamsFactory.create()
                            adapterEvent.params.apply {
                                // The event carries the configured timeout in seconds, the latency
                                // in milliseconds and the fallback flag.
                                put("auction_request_timeout", timeout)
                                put("latency", latency)
                                put("fallback", isFallback)
                            }
                            AdRequestDispatcher.dispatchRequest(reporter.blockingEventSender, adapterEvent, "event", adapterEvent, false)
                        }
                    } else {
                        // Without a cause, a new TimeoutException is built from the exception's
                        // message, and the same set-then-report rule applies.
                        if (result.setException(AdapterErrors.Timeout(TimeoutException(exception.message)))) {
                            postAuctionFinished(placement.id, AuctionFillStatus.TIMEOUT)
                            val requestTimeout =
                                reporter.eventFactory.create(EventType.AUCTION_REQUEST_TIMEOUT)
                            val adapterEvent =
                                AnalyticsEventTagger.applyAutoRequestFlag(
                                    mediationRequest.adType,
                                    "mediationRequest.adType",
                                    mediationRequest,
                                    reporter,
                                    requestTimeout,
                                    mediationRequest.adType
                                )
                            adapterEvent.requestData = AdEventReporter.buildRequestInfo(mediationRequest)
                            adapterEvent.instanceParams = AdUnitId(adUnit.id)
                            adapterEvent.privacyParams = reporter.privacyParamsFactory.create()
                            adapterEvent.params.apply {
                                put("auction_request_timeout", timeout)
                                put("latency", latency)
                                put("fallback", isFallback)
                            }
                            AdRequestDispatcher.dispatchRequest(reporter.blockingEventSender, adapterEvent, "event", adapterEvent, false)
                        }
                    }
                } else {
                    auction.logger.logFormatted(
                        "Auction - exception performing the request %s",
                        exception.localizedMessage
                    )
                    // Non-timeout errors are mapped to an adapter error. Status posting and
                    // reporting happen only if that mapped exception actually sets the result.
                    val mapped = AdapterErrors.Mapper.map(exception)
                    if (result.setException(mapped)) {
                        postAuctionFinished(placement.id, AuctionFillStatus.ERROR)
                        // Looks one level into the cause, falling back to the exception itself
                        // when there is no cause.
                        val cause = exception.cause ?: exception
                        if (cause is AuctionResponseException) {
                            reporter.reportAuctionResponseError(
                                placement, adUnit, mediationRequest, startTime,
                                cause.errorCode,
                                if (!cause.message.isNullOrEmpty()) cause.message!! else "",
                                isFallback
                            )
                        } else if (cause is AuctionBodyParseException) {
                            // A body that could not be parsed still had a status code, so the
                            // response is reported as received and then as invalid.
                            reporter.reportAuctionResponseSuccess(mediationRequest, adUnit, latency, cause.statusCode, isFallback)
                            reporter.reportAuctionInvalidResponse(placement, adUnit, mediationRequest)
                        } else {
                            // Other errors report the handler's last status code and the exception
                            // message, or an empty string.
                            reporter.reportAuctionResponseError(
                                placement, adUnit, mediationRequest, startTime,
                                auctionResponseHandler.lastStatusCode,
                                if (exception.message == null) "" else exception.message!!,
                                isFallback
                            )
                        }
                    }
                }
            }
            // With neither a response nor an exception, only an error report is sent, built from
            // the handler's last status code and message.
            if (auctionRequestResponse == null && exception == null) {
                reporter.reportAuctionResponseError(
                    placement,
                    adUnit,
                    mediationRequest,
                    startTime,
                    auctionResponseHandler.lastStatusCode,
                    auctionResponseHandler.lastErrorMessage!!,
                    isFallback
                )
            }
        }

        /**
         * Builds the info sent in pmn_bids from a network model and its session. When the
         * adapter's test mode info has second == true, the adapter's test instance id for the ad
         * type is used, falling back to the model's id if that is null. With no test mode info, or
         * any other flag value, the model's instance id is used.
         */
        @JvmStatic
        fun createProgrammaticNetworkInfo(
            model: NetworkModel,
            programmaticSessionInfo: ProgrammaticSessionInfo,
            instanceAdapter: NetworkAdapter,
            adType: Constants.AdType
        ): ProgrammaticNetworkInfo = ProgrammaticNetworkInfo(
            model.name,
            programmaticSessionInfo.programmaticName,
            programmaticSessionInfo.appId,
            instanceAdapter.testModeInfo?.let {
                if (it.second == true) instanceAdapter.provideTestModePmnInstanceId(adType, model.instanceId) ?: model.instanceId else model.instanceId
            } ?: model.instanceId,
            programmaticSessionInfo.sessionId,
            model.instanceData
        )

        /**
         * Posts the placement id and fill status to the main-thread event bus, but only when
         * something is registered for that message code; otherwise nothing is sent.
         */
        @JvmStatic
        fun postAuctionFinished(placementId: Int, fillStatus: AuctionFillStatus) {
            if (EventBus.hasReceivers(0x12)) {
                val eventBusHandler = EventBus.eventBusMainThread
                val message = eventBusHandler.obtainMessage(0x12)
                message.arg1 = placementId
                message.obj = fillStatus
                eventBusHandler.sendMessage(message)
            }
        }
    }

    /**
     * Outcome posted by postAuctionFinished. FILL is a valid response, NO_FILL is a 204, ERROR is
     * invalid data or a mapped request error, and TIMEOUT means the timeout-aware future expired.
     */
    enum class AuctionFillStatus {
        FILL,
        NO_FILL,
        ERROR,
        TIMEOUT
    }

}
