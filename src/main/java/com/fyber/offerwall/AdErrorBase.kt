package com.fyber.offerwall

/** A network's load or show error, carried to a cached ad's error callback. */
interface AdErrorBase

/** The same error type under the name the Chartboost and Verve cached ads use. */
typealias VerveFetchError = AdErrorBase
