/*
 * Records, once per key, when the app version, the SDK and the SDK version first started. Each
 * timestamp is a long in a private preferences file, and all three are read back as a map for
 * reporting. Storage writes a key only while it still reads -1, so later saves keep the first
 * timestamp.
 */
package com.fyber.offerwall

import android.content.Context

/** First-start timestamps of the app version, the SDK and the SDK version, kept in preferences. */
class InstallMetricsManager(context: Context) {
    /**
     * Takes the context from the metrics provider; a null context throws at construction.
     */
    constructor(metricsProvider: MetricsProvider, clock: com.fyber.fairbid.internal.Utils.ClockHelper) :
        this(metricsProvider.applicationContext!!)

    val storage = Storage(context.getSharedPreferences("fairbid_install_metrics", Context.MODE_PRIVATE))

    /**
     * Rebuilt on every read, in a fixed key order; a key never saved appears as -1.
     */
    val metrics: Map<String, Any?>
        get() = linkedMapOf(
            FIRST_APP_VERSION_START to storage.get(FIRST_APP_VERSION_START),
            FIRST_SDK_START to storage.get(FIRST_SDK_START),
            FIRST_SDK_VERSION_START to storage.get(FIRST_SDK_VERSION_START)
        )

    class Storage(val preferences: android.content.SharedPreferences) {
        fun get(key: String): Long = preferences.getLong(key, -1)

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        private fun saveOnce(key: String, timestamp: Long) {
            if (get(key) == -1L) preferences.edit().putLong(key, timestamp).apply()
        }

        fun saveFirstAppVersionStartTimestamp(timestamp: Long) = saveOnce(FIRST_APP_VERSION_START, timestamp)
        fun saveFirstSdkStartTimestamp(timestamp: Long) = saveOnce(FIRST_SDK_START, timestamp)
        fun saveFirstSdkVersionStartTimestamp(timestamp: Long) = saveOnce(FIRST_SDK_VERSION_START, timestamp)
    }

    companion object {
        const val FIRST_APP_VERSION_START = "first_app_version_start_timestamp"
        const val FIRST_SDK_START = "first_sdk_start_timestamp"
        const val FIRST_SDK_VERSION_START = "first_sdk_version_start_timestamp"
    }
}
