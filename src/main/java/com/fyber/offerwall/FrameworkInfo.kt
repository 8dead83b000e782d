package com.fyber.offerwall

/** The framework the app is built with, as sent in SDK start/fail and crash events. */
class FrameworkInfo(val base: String, val frameworkVersion: String?, val pluginVersion: String) {
    /**
     * linkedMapOf keeps the keys in this order. A null framework version stays in the map as a
     * null value.
     */
    fun toMap(): Map<String, Any?> = linkedMapOf(
        "framework" to base,
        "framework_version" to frameworkVersion,
        "plugin_version" to pluginVersion
    )

    companion object {
        @JvmStatic
        fun fromString(name: String): String = name.lowercase()
    }
}
