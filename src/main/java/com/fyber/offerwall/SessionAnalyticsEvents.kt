package com.fyber.offerwall

import android.content.Context
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.sdk.session.UserSessionManager

/** Analytics events as the SDK sends them: each with the session's common fields. */
internal object SessionAnalyticsEvents {
    /** Makes events stamped with the clock's time and the app, SDK, tracking and session fields. */
    class Builder(
        context: Context?,
        private val sessionData: SessionData,
        private val clockHelper: Utils.ClockHelper,
        private val trackingIds: Map<String, String>,
        private val userSessionManager: UserSessionManager
    ) : AnalyticsEvent.Factory {
        /**
         * This is read once, and without a context bundle_id is sent as null.
         */
        private val bundleId: String? = context?.packageName

        override fun create(eventType: EventType): AnalyticsEvent {
            // Each event gets a fresh map seeded with the tracking ids. The session fields below
            // overwrite a tracking id with the same key.
            val session = LinkedHashMap<String, Any?>(trackingIds)
            session["bundle_id"] = bundleId
            session["sdk_version"] = SDK_VERSION
            session["user_session_start"] = userSessionManager.currentSession.startSeconds
            // init_timestamp is left out, not sent as -1, until the server's value arrives.
            sessionData.initTimestamp.takeIf { it != -1L }?.let { session["init_timestamp"] = it }
            return AnalyticsEvent(eventType, clockHelper.getCurrentTimeMillis(), session)
        }
    }

    private const val SDK_VERSION = "3.41.2"
}
