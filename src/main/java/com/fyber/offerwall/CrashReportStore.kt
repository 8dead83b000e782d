package com.fyber.offerwall

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ExecutorService

/** Keeps a crash event on disk until it has been sent. */
class CrashReportStore(private val context: Context?, private val executor: ExecutorService) {
    /**
     * Null when there is no context, and every operation then does nothing.
     */
    private val file: File?
        get() = context?.filesDir?.let { File(it, "fairbid_crash_report.json") }

    fun saveCrashReport(event: AnalyticsEvent) {
        // writeText replaces the file, so only the latest crash report is kept.
        file?.writeText(AdapterStatusReporter.toJson(event.toMap()).toString())
    }

    /** The crash event saved and not yet sent, if any. */
    fun savedCrashReport(): JSONObject? = file?.takeIf { it.exists() }?.let {
        try {
            JSONObject(it.readText())
        } catch (e: JSONException) {
            null
        }
    }

    fun deleteCrashReport() {
        file?.delete()
    }

    fun shutdown() = executor.shutdown()
}
