/*
 * Sends the SDK's log lines to logcat under one tag; debug, info and trace lines pass only after
 * enableLogging(true), while warn and error always print.
 */
package com.fyber.fairbid.internal

import android.util.Log
import java.util.Locale

/**
 * The SDK's log: everything goes to logcat under one tag, and only once logging has been
 * switched on (FairBid `enableLogs()`), except errors and warnings.
 */
object Logger {
    private const val TAG = "FairBid"

    /**
     * Volatile so that a switch made on one thread is seen by loggers on other threads.
     */
    @Volatile
    private var enabled = false

    @JvmStatic
    fun isEnabled(): Boolean = enabled

    @JvmStatic
    fun enableLogging(enable: Boolean) {
        enabled = enable
    }

    @JvmStatic
    fun debug(message: String?) {
        if (enabled) Log.d(TAG, message.toString())
    }

    /**
     * The lambda runs only when logging is on, so building a costly message costs nothing
     * otherwise.
     */
    @JvmStatic
    fun debug(message: () -> String) {
        if (enabled) Log.d(TAG, message())
    }

    /**
     * Locale.ENGLISH keeps number formatting the same whatever the device locale is.
     */
    @JvmStatic
    fun debug(format: String, vararg args: Any?) {
        if (enabled) Log.d(TAG, String.format(Locale.ENGLISH, format, *args))
    }

    @JvmStatic
    fun info(message: String?) {
        if (enabled) Log.i(TAG, message.toString())
    }

    @JvmStatic
    fun warn(message: String?) {
        Log.w(TAG, message.toString())
    }

    @JvmStatic
    @JvmOverloads
    fun error(message: String?, throwable: Throwable? = null) {
        Log.e(TAG, message.toString(), throwable)
    }

    @JvmStatic
    fun trace(throwable: Throwable) {
        if (enabled) Log.d(TAG, Log.getStackTraceString(throwable))
    }
}
