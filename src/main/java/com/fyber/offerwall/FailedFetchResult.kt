/*
 * Wraps a fetch failure so it can travel as an AdErrorBase.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.FetchFailure

internal class FailedFetchResult(
    val fetchFailure: FetchFailure
) : AdErrorBase
