package com.fyber.fairbid.internal

/**
 * The framework the app is built with (e.g. "unity3d"), as a plugin reports it; null for a
 * native app.
 */
object Framework {
    /**
     * Volatile so that a value a plugin sets on one thread is seen on the others.
     */
    @JvmStatic
    @Volatile
    var framework: String? = null

    @JvmStatic
    @Volatile
    var frameworkVersion: String? = null

    @JvmStatic
    @Volatile
    var pluginVersion: String? = null
}
