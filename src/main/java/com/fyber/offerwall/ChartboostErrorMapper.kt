/*
 * Translates Chartboost's error objects into the SDK's own failure types, each keeping the
 * original error's text as its message.
 */
package com.fyber.offerwall

import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.ShowError
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure

/** Chartboost's load (cache) and show errors as fetch failures and display errors. */
internal object ChartboostErrorMapper {
    fun fromCacheError(cacheError: CacheError): ChartboostLoadError {
        // Four cache codes have their own request failure; any other code becomes INTERNAL.
        val requestFailure = when (cacheError.code) {
            CacheError.Code.NO_AD_FOUND -> RequestFailure.NO_FILL
            CacheError.Code.NETWORK_FAILURE -> RequestFailure.NETWORK_ERROR
            CacheError.Code.SERVER_ERROR -> RequestFailure.REMOTE_ERROR
            CacheError.Code.SESSION_NOT_STARTED -> RequestFailure.ADAPTER_NOT_STARTED
            else -> RequestFailure.INTERNAL
        }
        return ChartboostLoadError(FetchFailure(requestFailure, cacheError.toString()))
    }

    /**
     * Only NO_CACHED_AD counts as not ready, with UNAVAILABLE; every other show error becomes an
     * internal error.
     */
    fun fromShowError(showError: ShowError): DisplayResult.Error =
        if (showError.code == ShowError.Code.NO_CACHED_AD) {
            DisplayResult.Error(DisplayResult.ErrorType.NOT_READY, showError.toString(), RequestFailure.UNAVAILABLE)
        } else {
            DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, showError.toString(), RequestFailure.INTERNAL)
        }
}
