package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.EventStream
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.request.MediationRequest
import java.util.concurrent.Executor

/**
 * The SDK's ad lifecycle event stream. Event kinds (eventType): 0 fetch, 1 show, 2 request start,
 * 3 impression (a hidden banner shown again).
 */
class AdEvents {
    @JvmField
    val eventStream = EventStream<AdEvent>()

    abstract class AdEvent(val placementId: Int, val adType: Constants.AdType, val eventType: Int) {
        enum class Kind { FETCH, SHOW, REQUEST_START, IMPRESSION }

        // eventType indexes Kind by position, so the enum order must stay 0 to 3 as passed by the
        // subclasses. Any other value throws.
        fun kind(): Kind = Kind.values()[eventType]
    }

    /** A fetch ended in [fetchResult], or failed before one was made ([isFailed]). */
    class AdFetchEvent @JvmOverloads constructor(
        placementId: Int,
        adType: Constants.AdType,
        val fetchResult: SettableFuture<AdResponse>,
        val isFailed: Boolean = false
    ) : AdEvent(placementId, adType, 0)

    /**
     * Kind 2, REQUEST_START.
     */
    class AdRequestStartEvent(placementId: Int, adType: Constants.AdType) : AdEvent(placementId, adType, 2)

    /**
     * A show: either an ad display of [showRequest] (a success so far), or a failed show with its
     * [displayResult], reported at once ([shouldReport]).
     */
    class AdShowEvent private constructor(
        placementId: Int,
        adType: Constants.AdType,
        internal val showRequest: ShowRequest?,
        val adDisplay: AdDisplay?,
        val displayResult: DisplayResult,
        val mediationRequest: MediationRequest,
        val shouldReport: Boolean
    ) : AdEvent(placementId, adType, 1) {
        /**
         * A display in progress is not reported at once. Its result stays SUCCESS unless the
         * display later fails.
         */
        internal constructor(showRequest: ShowRequest, adDisplay: AdDisplay) : this(
            showRequest.adId, showRequest.adType, showRequest, adDisplay, DisplayResult.SUCCESS,
            showRequest.placementRequestResult.getMediationRequest(), false
        )

        /**
         * A failed show has no display. A fresh mediation request is built from the ad type and
         * placement alone.
         */
        constructor(placementId: Int, displayResult: DisplayResult, adType: Constants.AdType) : this(
            placementId, adType, null, null, displayResult, MediationRequest(adType, placementId), true
        )

        /**
         * Mutable and false by default; callers may set it after the event is built.
         */
        @JvmField
        var skipTracking = false

        /**
         * Derived from displayResult on each read.
         */
        val isFailure: Boolean
            get() = !displayResult.isSuccess
    }

    /** A banner shown again after hide; [showEvent] is its last successful show, if any. */
    class AdImpressionEvent(placementId: Int, val showEvent: AdShowEvent?) :
        AdEvent(placementId, Constants.AdType.BANNER, 3)
}

/** Runs [listener] on [executor] with true once the request's impression store is updated. */
fun MediationRequest.addImpressionStoreUpdatedListener(listener: (Boolean?, Throwable?) -> Unit, executor: Executor) =
    addImpressionStoreUpdatedListener(Runnable { executor.execute { listener(true, null) } })
