package com.fyber.fairbid.internal

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Small helpers shared by the SDK: the clock and JSON conversions.
 */
open class Utils {

    /** Whether the device is an Amazon (Fire OS) device. */
    open fun isRunningOnAmazonDevice(): Boolean = "Amazon".equals(android.os.Build.MANUFACTURER, ignoreCase = true)

    /** Whether the app runs on an emulator (as the build's fingerprint and model tell). */
    open fun isEmulator(): Boolean = with(android.os.Build.FINGERPRINT ?: "") {
        // A null fingerprint or model counts as empty and matches nothing. The checks are
        // case-sensitive.
        startsWith("generic") || startsWith("unknown") || contains("emulator") || contains("robolectric")
    } || (android.os.Build.MODEL ?: "").contains("Emulator") || (android.os.Build.MODEL ?: "").contains("Android SDK built for")

    /** The wall clock, behind a class so that time can be read in one place. */
    open class ClockHelper {
        // Overriding this changes currentTimeMillis too, since that method only delegates here.
        open fun getCurrentTimeMillis(): Long = System.currentTimeMillis()

        fun currentTimeMillis(): Long = getCurrentTimeMillis()
    }

    companion object {
        /** The app's label, or null without a context. */
        @JvmStatic
        fun getAppName(context: android.content.Context?): String? =
            context?.let { it.applicationInfo.loadLabel(it.packageManager).toString() }

        /** The locale the app's resources use, or null without a context. */
        @JvmStatic
        fun getLocale(context: android.content.Context?): java.util.Locale? =
            context?.resources?.configuration?.locales?.takeIf { it.size() > 0 }?.get(0)

        /** Pretty-printed JSON for logs, or the plain text when it cannot be indented. */
        @JvmStatic
        fun safeJsonPrettyPrint(json: JSONObject?): String =
            try {
                // A null object prints as "null". toString(2) indents by two spaces.
                json?.toString(2) ?: "null"
            } catch (e: JSONException) {
                // json is non-null here, because a null one returned "null" above without
                // throwing.
                json.toString()
            }

        /** Converts a JSON object, with its nested objects and arrays, into maps and lists. */
        @JvmStatic
        fun createMapFromJsonObject(json: JSONObject?): Map<String, Any?> {
            val map = HashMap<String, Any?>()
            // A null object gives an empty map. Each value goes through fromJson, so nesting is
            // converted at every depth.
            json?.keys()?.forEach { key -> map[key] = fromJson(json.opt(key)) }
            return map
        }

        private fun fromJson(value: Any?): Any? = when (value) {
            is JSONObject -> createMapFromJsonObject(value)
            is JSONArray -> (0 until value.length()).map { fromJson(value.opt(it)) }
            // JSONObject.NULL becomes a real null, in maps and in lists alike.
            JSONObject.NULL -> null
            else -> value
        }

        /** Whether the class named [className] is on the class path. */
        @JvmStatic
        fun classExists(className: String): Boolean =
            try {
                // forName also initialises the class, so its static initialisers run.
                Class.forName(className)
                true
            } catch (e: ClassNotFoundException) {
                false
            }

        /**
         * The static field [fieldName] of class [className] read at run time (not inlined at
         * compile time, so it is the version on the class path), or [default] when it cannot be read.
         */
        @JvmStatic
        fun getValueWithoutInlining(className: String, fieldName: String, default: String): String =
            try {
                // Reading the field by reflection keeps the compiler from inlining the constant
                // here. A null field value also gives default.
                Class.forName(className).getField(fieldName).get(null)?.toString() ?: default
            } catch (e: ReflectiveOperationException) {
                default
            }

        /** The hex digest of [text] (UTF-8) by [algorithm], e.g. "SHA512". */
        @JvmStatic
        fun generateDigestForString(text: String, algorithm: String): String =
            java.security.MessageDigest.getInstance(if (algorithm == "SHA512") "SHA-512" else algorithm)
                .digest(text.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

        /** The object under [key], or an empty one when it is missing or not an object. */
        @JvmStatic
        fun getJSONEntryOrEmpty(json: JSONObject, key: String): JSONObject =
            json.optJSONObject(key) ?: JSONObject()

        /** Whether [version] is at least [minimum], compared number by number; UNDEFINED when either is no version. */
        @JvmStatic
        fun isSemVersionEqualOrGreaterThan(version: String, minimum: String): com.fyber.offerwall.TriState {
            // Any part that is not a plain integer makes the result UNDEFINED, e.g. "1.2-beta", or
            // the empty part in "" or "1..2".
            val have = version.split('.').map { it.toIntOrNull() ?: return com.fyber.offerwall.TriState.UNDEFINED }
            val need = minimum.split('.').map { it.toIntOrNull() ?: return com.fyber.offerwall.TriState.UNDEFINED }
            // Missing parts count as 0. So "1.2" vs "1.2.0" is TRUE, "1.10" vs "1.9" is TRUE, and
            // "1.9" vs "1.10" is FALSE.
            for (i in 0 until maxOf(have.size, need.size)) {
                val a = have.getOrElse(i) { 0 }
                val b = need.getOrElse(i) { 0 }
                if (a != b) return if (a > b) com.fyber.offerwall.TriState.TRUE else com.fyber.offerwall.TriState.FALSE
            }
            // Equal versions count as at least the minimum.
            return com.fyber.offerwall.TriState.TRUE
        }
        /** Whether the app's manifest declares [activityClass]. */
        @JvmStatic
        fun activityExistsInPackage(context: android.content.Context, activityClass: Class<*>): Boolean =
            context.packageManager.queryIntentActivities(android.content.Intent(context, activityClass), 0).isNotEmpty()
    }
}
