package com.fyber.offerwall

class LogMessageFormatter(private val owner: NetworkLogEntry) :
    (String) -> String {
    /**
     * Adds an ad type and network name prefix to each message, in the form "<adType> - <name> -
     * <message>".
     */
    override fun invoke(message: String): String {
        return "${owner.network.adType} - ${owner.network.name} - $message"
    }
}
