package com.fyber.offerwall

/**
 * Prefixes log lines as "<adType> - <name> - <message>".
 */
internal class AdapterLogFormatter(private val adapter: AdapterHandle) : Function1<String, String> {
    override fun invoke(message: String): String {
        return "${adapter.descriptor.adType} - ${adapter.descriptor.name} - $message"
    }
}
