package com.fyber.offerwall

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.request.MediationRequest

class PlacementRequestFactory {
    companion object {
        /**
         * Hands [requestForSetup] to [adEventReporter] together with [adType] and the placement id
         * of [mediationRequest].
         */
        @JvmStatic
        fun createPlacementRequest(
            checkedAdType: Constants.AdType,
            message: String,
            mediationRequest: MediationRequest,
            adEventReporter: AdEventReporter,
            requestForSetup: AnalyticsEvent,
            adType: Constants.AdType
        ) = adEventReporter.applyAutoRequestFlag(
            requestForSetup, adType, mediationRequest.placementId
        )
    }
}
