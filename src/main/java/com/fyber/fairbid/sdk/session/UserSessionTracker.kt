package com.fyber.fairbid.sdk.session

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Utils
import java.util.concurrent.ExecutorService

/** Counts what happens in the current session; [allSessions] adds the stored past ones. */
class UserSessionTracker(
    private val executor: ExecutorService,
    private val clock: Utils.ClockHelper,
    private val manager: UserSessionManager,
    private val storage: UserSessionStorage
) {
    /**
     * The stored sessions are read once, on the first read of allSessions, and never reread
     * afterwards.
     */
    private val pastSessions: List<UserSession> by lazy { storage.loadSessions() }

    /**
     * Reading this has a side effect: it stamps endSeconds with now in whole seconds, e.g. 12_345
     * ms becomes 12.
     */
    val currentSession: UserSession
        get() = manager.currentSession.also { it.endSeconds = clock.getCurrentTimeMillis() / 1000L }

    val allSessions: List<UserSession>
        get() = pastSessions + currentSession

    /** An auction request is about to be sent: the session's duration is brought up to now. */
    fun trackAuction() {
        // Read only for that side effect, on the caller's thread.
        currentSession
    }

    /** The app went to the background: the session's duration is brought up to now. */
    fun trackBackground() {
        // Same update as trackAuction, but run on the executor.
        executor.execute { currentSession }
    }

    /** The session timed out in the background: it is stored and a new one starts. */
    fun start() {
        executor.execute { manager.startNewSession() }
    }

    /**
     * On the executor, so the count goes to whichever session is current when the task runs, after
     * any start() queued earlier.
     */
    fun trackImpression(adType: Constants.AdType) {
        executor.execute { manager.currentSession.addImpression(adType) }
    }

    fun trackClick(adType: Constants.AdType) {
        executor.execute { manager.currentSession.addClick(adType) }
    }

    fun trackCompletion() {
        executor.execute { manager.currentSession.addCompletion() }
    }
}
