package com.fyber.offerwall

/** Whether a network SDK is below its minimum version: the [TriState] under the name its callers use. */
typealias IntegrationStatus = TriState
