package com.fyber.fairbid.mediation.abstr

import com.fyber.offerwall.AdapterErrorCode

/** An adapter could not start: [errorCode] and why. */
class AdapterException(val errorCode: AdapterErrorCode, message: String = errorCode.description) : Exception(message)
