/*
 * Keeps past sessions as one JSON array string in preferences. Each save re-reads the whole list,
 * appends the session, keeps the newest MAX_SESSIONS and writes the list back, under this
 * instance's lock.
 */
package com.fyber.fairbid.sdk.session

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/** Keeps the past sessions (the last [MAX_SESSIONS]) in preferences. */
class UserSessionStorage(val preferences: SharedPreferences) {
    @Synchronized
    fun loadSessions(): List<UserSession> {
        // With nothing stored, "[]" gives an empty list.
        val json = JSONArray(preferences.getString(KEY, "[]"))
        return (0 until json.length()).map { UserSession.fromJson(json.getJSONObject(it)) }
    }

    @Synchronized
    fun saveSession(session: UserSession) {
        // For example, 10 stored plus 1 new gives 11, and takeLast drops the oldest.
        val sessions = (loadSessions() + session).takeLast(MAX_SESSIONS)
        preferences.edit().putString(KEY, JSONArray(sessions.map { it.toJson() }).toString()).apply()
    }

    companion object {
        const val MAX_SESSIONS = 10
        private const val KEY = "past_sessions"

        @JvmStatic
        fun sharedPrefs(context: Context?): SharedPreferences =
            (context ?: throw IllegalStateException("No context for the session storage"))
                .getSharedPreferences("fairbid_sessions", Context.MODE_PRIVATE)
    }
}
