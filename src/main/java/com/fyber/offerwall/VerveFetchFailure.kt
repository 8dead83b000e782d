package com.fyber.offerwall

import com.fyber.fairbid.common.lifecycle.FetchFailure

/** A HyBid load that failed, with the fetch failure it means. */
class VerveFetchFailure(val fetchFailure: FetchFailure) : VerveFetchError
