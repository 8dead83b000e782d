/*
 * Listens for ad events and, after a successful show, waits for the shown ad's transparency
 * metadata and sends it as an impression-metadata analytics event. onEvent passes a show event
 * through checks on fill, display, network model, adapter, interceptor and per-ad-type enablement.
 * It then blocks on the display's reportAdMetadataListener and hands a successful report to
 * reportImpressionMetadata. Failures during or after the metadata wait become
 * reportMissingMetadata calls with a MissingMetadataException reason, while the earlier checks
 * only log or return.
 */
package com.fyber.offerwall

import android.util.Log
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.json.JSONException

class AdTransparencyEventReporter(
    private val analyticsReporter: AdEventReporter,
    private val adapterPool: AdapterPool
) : EventStream.EventListener<AdEvents.AdEvent> {

    /**
     * Sends one metadata event for the impression or reports missing metadata instead, so a
     * JSONException never reaches the caller; marketingVersion may be null and is passed on as is.
     */
    fun reportImpressionMetadata(
        mediationRequest: MediationRequest,
        marketingVersion: String?,
        report: MetadataReport
    ) {
        // An empty report is never sent and is recorded as missing metadata with the unknown
        // reason.
        if (report.isEmpty()) {
            Logger.debug("AdTransparencyEventReporter - Ad metadata not being reported because it's empty")
            analyticsReporter.reportMissingMetadata(
                mediationRequest,
                MissingMetadataException.getUnknownException().reason
            )
        } else {
            try {
                val event =
                    analyticsReporter.eventFactory.create(EventType.SNOOPY_AD_IMPRESSION_METADATA)
                event.requestData = AdEventReporter.buildRequestInfo(mediationRequest)
                event.instanceParams =
                    analyticsReporter.buildDetailedNetworkInfo(mediationRequest.networkModel, marketingVersion)
                event.auctionData = AdEventReporter.buildAttributionHeaders(mediationRequest.auctionData)
                event.metadata = MetadataReportSource(report).toMap()
                event.params["triggered_by"] = "impression"
                analyticsReporter.blockingEventSender.dispatch(event, false)
            } catch (ignored: JSONException) {
                // A JSONException from any building step above drops the event and reports the
                // parsing reason instead.
                analyticsReporter.reportMissingMetadata(
                    mediationRequest,
                    MissingMetadataException.getMetadataParsingException().reason
                )
            }
        }
    }

    /**
     * Only events whose eventType equals 1 are handled, cast to AdShowEvent; all other events are
     * ignored.
     */
    override fun onEvent(adEvent: AdEvents.AdEvent) {
        if (adEvent.eventType == 1) {
            val event = adEvent as AdEvents.AdShowEvent
            // Failed shows (no display) are skipped entirely, with nothing reported.
            if (event.isFailure) {
                return
            }

            // A non-failed show event must carry a show request; null here throws
            // NullPointerException.
            val placementShow = event.showRequest!!

            val mediationRequest = event.mediationRequest
            val adDisplay = event.adDisplay
            // Metadata is sought only when the placement produced a successful network result and
            // a display object exists.
            if (placementShow.placementRequestResult.hasSuccessfulNetworkResult()) {
                if (adDisplay != null) {
                    val networkModel = mediationRequest.networkModel
                    // A null network model or a null adapter ends handling without any log line or
                    // missing-metadata report.
                    if (networkModel != null) {
                        val adapter = synchronized(adapterPool) {
                            adapterPool.getAdapter(networkModel.name, true)
                        }
                        if (adapter != null) {
                            val marketingVersion = adapter.marketingVersion
                            // Without an interceptor, or with transparency off for this ad type,
                            // there is only a debug log under the Snoopy tag when logging is
                            // enabled, and no missing-metadata event.
                            if (adapter.interceptor == null) {
                                if (Logger.isEnabled()) {
                                    Log.d("Snoopy", "Network " + networkModel.name + " does not support snooping")
                                }
                            } else if (!adapter.isAdTransparencyEnabledFor(mediationRequest.adType)) {
                                if (Logger.isEnabled()) {
                                    Log.d("Snoopy", "Snooping not enabled for " + networkModel.name)
                                }
                            } else {
                                try {
                                    // Blocks the thread delivering this event for up to 10000 ms
                                    // (10 seconds) until the display's metadata result is set; a
                                    // longer wait lands in the timeout branch.
                                    val result = adDisplay.reportAdMetadataListener[10000, TimeUnit.MILLISECONDS]
                                    if (result.isSuccess) {
                                        reportImpressionMetadata(mediationRequest, marketingVersion, result.getOrThrow())
                                    }
                                    // Only a failed result has an exception, so a success is
                                    // reported once and never also counted as missing.
                                    val exception = result.exceptionOrNull()
                                    if (exception != null) {
                                        // A failure of any other exception type throws
                                        // IllegalArgumentException, which the generic catch below
                                        // turns into an unknown-reason report.
                                        val missingMetadataException = exception as? MissingMetadataException
                                            ?: throw IllegalArgumentException("Unexpected exception value, should be MissingMetadataException, got " + exception::class.simpleName)
                                        Logger.debug("AdTransparencyEventReporter - Ad metadata not being reported because of the following error:\n$missingMetadataException")
                                        analyticsReporter.reportMissingMetadata(mediationRequest, missingMetadataException.reason)
                                    }
                                } catch (timeoutException: TimeoutException) {
                                    Logger.debug("AdTransparencyEventReporter - Ad metadata not being reported because of the timeout while waiting for it:\n$timeoutException")
                                    analyticsReporter.reportMissingMetadata(mediationRequest, MissingMetadataException.getMetadataReadTimeoutException().reason)
                                } catch (exception: Exception) {
                                    Logger.debug("AdTransparencyEventReporter - Ad metadata not being reported because of the following error:\n$exception")
                                    // Every other exception, including the
                                    // IllegalArgumentException above, is reported with the unknown
                                    // reason.
                                    analyticsReporter.reportMissingMetadata(mediationRequest, MissingMetadataException.getUnknownException().reason)
                                }
                            }
                        }
                    }
                } else {
                    Logger.debug("AdTransparencyEventReporter - Ad metadata not being reported because the the ad display was not successful")
                }
            } else {
                Logger.debug("AdTransparencyEventReporter - Ad metadata not being reported because the waterfall doesn't have a fill")
            }
        }
    }
}
