/*
 * Tracks app background and foreground transitions for the mediation session. onPause marks the
 * session as backgrounded and sends a background event. onResume measures the time spent paused
 * and, once the session config has loaded, either starts a new session or reports a return to
 * foreground. All access to the session tracker, config, event reporter and executor goes through
 * MediationManager static accessors on the given manager.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.PauseSignal
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.user.UserInfo

internal class SessionPauseListener(
    private val manager: MediationManager
) : PauseSignal.Listener {

    override fun onPause(pauseSignal: PauseSignal) { // invoked when the application is put to background
        MediationManager.getSessionTracker(manager).trackBackground()
        val eventReporter = MediationManager.getEventReporter(manager)
        val rawUserId = UserInfo.getRawUserId()
        val event = eventReporter.eventFactory.create(EventType.USER_SESSION_IN_BACKGROUND)
        event.params.put("user_id", rawUserId)
        eventReporter.blockingEventSender.dispatch(event, true)
    }

    override fun onResume(pauseSignal: PauseSignal) {
        // Seconds in background, by integer division. If the signal is still marked paused, the
        // time runs up to now; otherwise it runs up to the last state change. For example,
        // pauseStartTime 10_000 and lastStateChangeTime 75_500 give 65.
        val timeInBackground: Long = (if (pauseSignal.paused.get()) {
            System.currentTimeMillis() - pauseSignal.pauseStartTime
        } else {
            pauseSignal.lastStateChangeTime - pauseSignal.pauseStartTime
        }) / 1000

        // Pass the time in background as soon as we know the session config is loaded
        MediationManager.getSessionConfig(manager).loadedFuture.addListener(object : Runnable {
            override fun run() {
                checkSessionTimeout(timeInBackground)
            }
        }, MediationManager.getListenerExecutor(manager))
    }

    private fun checkSessionTimeout(timeInBackgroundInSeconds: Long) {
        // Active-user reporting runs on every resume, before the timeout check, whichever branch
        // follows.
        ActiveUserReporter
            .report(
                MediationManager.getSessionConfig(manager).reportActiveUserUrl,
                MediationManager.getListenerExecutor(manager),
                SdkRegistry.getSdkContext()
            )

        // The comparison is strict: with a sessionBackgroundTimeout of 60, exactly 60 seconds away
        // resumes the same session, while 61 starts a new one.
        if (timeInBackgroundInSeconds > MediationManager.getSessionConfig(manager).sessionBackgroundTimeout) {
            // FairBid session has timed out: start a new FairBid session
            MediationManager.getSessionTracker(manager).start()
            val eventReporter = MediationManager.getEventReporter(manager)
            val rawUserId = UserInfo.getRawUserId()
            val event = eventReporter.eventFactory.create(EventType.NEW_USER_SESSION)
            event.params.put("user_id", rawUserId)
            eventReporter.blockingEventSender.dispatch(event, false)
        } else {
            val eventReporter = MediationManager.getEventReporter(manager)
            val rawUserId = UserInfo.getRawUserId()
            val event = eventReporter.eventFactory.create(EventType.USER_SESSION_IN_FOREGROUND)
            event.params.put("user_id", rawUserId)
            eventReporter.blockingEventSender.dispatch(event, false)
        }
    }
}
