package com.fyber.fairbid.mediation.abstr

import com.fyber.offerwall.AdapterErrorCode

/** An adapter could not start: the [reason] and why. */
class AdapterException(val reason: AdapterErrorCode, message: String = reason.description) : Exception(message)
