package com.fyber.offerwall

import kotlin.jvm.internal.Intrinsics

object AdRequestDispatcher {

    // Checks the given value for null before forwarding the event to the dispatcher.
    @JvmStatic
    fun dispatchRequest(
        dispatcher: EventDispatcher,
        checkedValue: AnalyticsEvent?,
        parameterName: String,
        event: AnalyticsEvent,
        sendImmediately: Boolean
    ) {
        // Throws if checkedValue is null, so nothing is dispatched in that case.
        Intrinsics.checkNotNullParameter(checkedValue, parameterName)
        dispatcher.dispatch(event, sendImmediately)
    }
}
