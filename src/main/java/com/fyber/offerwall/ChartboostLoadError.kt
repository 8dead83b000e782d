/*
 * Carries a FetchFailure where a VerveFetchError is expected.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.FetchFailure

class ChartboostLoadError(val fetchFailure: FetchFailure) : VerveFetchError
