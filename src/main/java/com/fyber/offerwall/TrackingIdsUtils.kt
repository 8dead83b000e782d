package com.fyber.offerwall

import android.content.Context
import com.fyber.fairbid.internal.Utils
import java.util.UUID

/** The install id kept across launches, and when this process's ids were made. */
class TrackingIdsUtils(private val context: Context?, clockHelper: Utils.ClockHelper) {
    /**
     * The clock is read once, when this object is built.
     */
    val createTimeMs: Long = clockHelper.getCurrentTimeMillis()

    /** This process's SDK session id. */
    val sdkSessionId: String = UUID.randomUUID().toString()

    /** The ids every event carries. */
    val trackingIds: Map<String, String>
        get() = mapOf("install_id" to installId(), "sdk_session_id" to sdkSessionId)

    fun getInstallId(): String = installId()

    fun installId(): String {
        // Without a context nothing is stored, and the install id is an empty string.
        val prefs = context?.getSharedPreferences("fairbid_tracking_ids", Context.MODE_PRIVATE)
            ?: return ""
        // The first call makes a random UUID and stores it. Later calls, in this launch or later
        // ones, read the same value back.
        return prefs.getString("install_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("install_id", it).apply()
        }
    }
}
