package com.fyber.offerwall

import com.fyber.fairbid.internal.Logger
import java.util.Locale

/**
 * Utility class to log messages to [Logger] using a consistent appearance for tagged objects.
 *
 * Internally, this class computes the object's identity hashcode once and keeps it as a hex
 * String in [objectHashHex], so every message logged through it carries the same tag.
 */
class ObjectTaggedLogger(
    private val loggerDescriptor: String,
    objectLogger: Any,
    private val formatLog: String.() -> String
) {
    /**
     * Identity hash, not hashCode(), so the tag stays stable even if the object overrides hashCode
     * or changes state.
     */
    private val objectHashHex = Integer.toHexString(System.identityHashCode(objectLogger))

    /**
     * Logs [message] prefixed with the thread name, descriptor and object tag
     */
    fun log(message: String) {
        // The lambda form defers building the message until the logger evaluates it.
        Logger.debug { loggerDescriptor.appendLogSuffix(message) }
    }

    /**
     * Format a string and then log it
     */
    @Suppress("SpellCheckingInspection")
    fun logFormatted(format: String?, vararg args: Any) {
        // The format string must be non-null, because the !! throws inside the lambda if it is
        // null. English locale keeps number formatting the same on every device.
        Logger.debug {
            loggerDescriptor.appendLogSuffix(
                String.format(Locale.ENGLISH, format!!, *args)
            )
        }
    }

    /**
     * Appends additional information about a message through the [formatLog] closure
     */
    private fun String.appendLogSuffix(message: String) =
        "${Thread.currentThread().name}: $this ($objectHashHex) - ${formatLog.invoke(message)}"
}
