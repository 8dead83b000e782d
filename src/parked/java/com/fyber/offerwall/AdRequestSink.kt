package com.fyber.offerwall

import com.fyber.fairbid.internal.Logger

internal class AdRequestSink(
    private val queuingEventSender: QueuingEventSender,
    private val analyticsEventConfiguration: EventsConfiguration
) {

    fun send(
        event: AdRequest,
        sendFlag: Boolean
    ) {
        val eventNumber = event.eventId

        // Sending can be switched off globally or per event id by the remote configuration
        if (!analyticsEventConfiguration.get("enabled", true)
            || !analyticsEventConfiguration.get(eventNumber.toString(), true)
        ) {
            Logger.format(
                "Event %d is not being sent - disabled by remote configuration.",
                eventNumber
            )
            return
        }
        // Reached only when both the global flag and the per-event flag allow it, each defaulting
        // to true.
        queuingEventSender.queue(event, sendFlag)
    }

}
