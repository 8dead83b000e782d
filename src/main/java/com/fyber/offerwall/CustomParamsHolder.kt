/*
 * Exposes a fixed map of custom parameters as a report source, returned unchanged.
 */
package com.fyber.offerwall

class CustomParamsHolder(val customParams: Map<String, String> ) : InterceptorReportSource {

    override fun toMap(): Map<String, String> {
        return customParams
    }
}
