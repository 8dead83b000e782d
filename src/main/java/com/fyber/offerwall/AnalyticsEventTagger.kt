/*
 * Exposes a static entry point, through @JvmStatic on the companion, that hands an analytics
 * event, an ad type and the request's placement id to an AdEventReporter. It returns whatever that
 * reporter call returns.
 */
package com.fyber.offerwall

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.request.MediationRequest

class AnalyticsEventTagger {
    companion object {
        /**
         * Hands [event] to [adEventReporter] together with [adType] and the placement id
         * of [mediationRequest].
         */
        @JvmStatic
        fun applyAutoRequestFlag(
            checkedAdType: Constants.AdType,
            message: String,
            mediationRequest: MediationRequest,
            adEventReporter: AdEventReporter,
            event: AnalyticsEvent,
            adType: Constants.AdType
        ) = adEventReporter.applyAutoRequestFlag(
            event, adType, mediationRequest.placementId
        )
    }
}
