package com.fyber.fairbid.sdk.session

import com.fyber.fairbid.internal.Utils

/** Starts sessions and stores each one as it ends. */
class UserSessionManager(val storage: UserSessionStorage, private val clock: Utils.ClockHelper) {
    @Volatile
    var currentSession: UserSession = UserSession(nowSeconds())
        private set

    /**
     * Whole seconds, truncated: 1999 ms gives 1.
     */
    fun nowSeconds(): Long = clock.getCurrentTimeMillis() / 1000L

    /** Ends the current session (stored) and starts a new one. */
    @Synchronized
    fun startNewSession(): UserSession {
        // The clock is read twice, so the new session may start a second after the stored end.
        currentSession.endSeconds = nowSeconds()
        storage.saveSession(currentSession)
        currentSession = UserSession(nowSeconds())
        return currentSession
    }
}
