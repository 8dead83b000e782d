/*
 * Prefixes a message with the owner placement's ad type and name, joined by " - ".
 */
package com.fyber.offerwall

internal class LogMessageFormatter(private val owner: ExchangeFallback) :
    (String) -> String {
    override fun invoke(message: String): String {
        return "${owner.placement.adType} - ${owner.placement.name} - $message"
    }
}
