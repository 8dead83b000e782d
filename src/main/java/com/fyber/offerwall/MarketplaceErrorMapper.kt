/*
 * Maps each marketplace ad-load error to the RequestFailure that the mediation layer reports, so
 * all load failures share one set of failure values.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadError

internal fun MarketplaceAdLoadError.toRequestFailure(): RequestFailure {
    return when (this) {
        MarketplaceAdLoadError.FAILED_TO_LOAD_AD -> RequestFailure.UNAVAILABLE
        MarketplaceAdLoadError.UNSUPPORTED_AD_TYPE -> RequestFailure.CONFIGURATION_ERROR
        // Not-ready, parse and validation errors all become INTERNAL. Any constant without its own
        // branch falls through to UNKNOWN.
        MarketplaceAdLoadError.FMP_NOT_READY_TO_LOAD_ADS -> RequestFailure.INTERNAL
        MarketplaceAdLoadError.FAILED_TO_PARSE_AD_CONTENT -> RequestFailure.INTERNAL
        MarketplaceAdLoadError.RESPONSE_VALIDATION_FAILED -> RequestFailure.INTERNAL
        else -> RequestFailure.UNKNOWN
    }
}
