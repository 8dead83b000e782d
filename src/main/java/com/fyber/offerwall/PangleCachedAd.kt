/*
 * Base for Pangle cached ads that turns the ad's lifecycle callbacks into events on one AdDisplay
 * and turns load errors into a failed fetch. After an impression is reported it asks the
 * PangleInterceptor for this instance's metadata and completes the display's
 * reportAdMetadataListener, which AdTransparencyEventReporter waits on after a show. Subclasses
 * supply getLogTag and the load itself.
 */
package com.fyber.offerwall

import com.bytedance.sdk.openadsdk.api.PangleAd
import com.fyber.fairbid.adtransparency.common.MissingMetadataException
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.adtransparency.interceptors.MetadataStore
import com.fyber.fairbid.adtransparency.interceptors.pangle.PangleInterceptor
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import java.util.concurrent.ExecutorService

/**
 * Pangle's cached ad class
 */
@Suppress("VisibleForTests")
abstract class PangleCachedAd<Ad : PangleAd>(
    val instanceId: String,
    protected val contextReference: ContextReference,
    protected val uiExecutorService: ExecutorService,
    private val metadataProvider: PangleInterceptor,
    private val adType: Constants.AdType
) :
    CachedAdResultListener<PangleAd, FetchFailure>, AdLifecycleCallbacks<Unit> {

    var ad: Ad? = null
    /**
     * Completed once per fetch, with a failure from onLoadError here or with a result from
     * subclass code.
     */
    val fetchResultFuture: SettableFuture<DisplayableFetchResult> = SettableFuture.create()
    /**
     * Built once per object, so every callback of this ad reports to the same display.
     */
    protected val adDisplay: AdDisplay = AdDisplay.newBuilder().build()

    /**
     * Only logs; no error is sent to adDisplay.
     */
    override fun onShowError(displayFailure: AdErrorBase) {
        Logger.warn("${getLogTag()} - onShowError() called")
    }

    override fun onClick() {
        adDisplay.clickEventStream.sendEvent(true)
    }

    override fun onClose() {
        adDisplay.closeListener.set(true)
    }

    /**
     * Display success is sent before the metadata lookup starts, and the metadata listener is
     * completed later from the callback, with the report as a success or the
     * MissingMetadataException as a failure.
     */
    override fun onImpression() {
        adDisplay.displayEventStream.sendEvent(com.fyber.fairbid.common.lifecycle.DisplayResult.SUCCESS)

        metadataProvider.getMetadataForInstance(
            adType,
            instanceId,
            object : MetadataStore.MetadataCallback {
                override fun onSuccess(adMetadata: MetadataReport) {
                    adDisplay.reportAdMetadataListener.set(Result.success(adMetadata))
                }

                override fun onError(error: MissingMetadataException) {
                    Logger.debug("${getLogTag()} - $error")

                    adDisplay.reportAdMetadataListener.set(Result.failure(error))
                }
            })
    }

    override fun onLoadError(loadError: FetchFailure) {
        Logger.warn("${getLogTag()} - onLoadError() called. Error: ${loadError.errorType}")
        fetchResultFuture.set(DisplayableFetchResult(loadError))
    }

    abstract fun getLogTag(): String
}
