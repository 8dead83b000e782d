/*
 * Prefixes each log message with the adapter placement's ad type and name, joined by " - ".
 */
package com.fyber.offerwall

internal class AdapterLogFormatter(private val adapter: ExchangeFallback) : Function1<String, String> {
    override fun invoke(message: String): String {
        return "${adapter.placement.adType} - ${adapter.placement.name} - $message"
    }
}
