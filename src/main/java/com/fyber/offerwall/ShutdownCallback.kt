/*
 * Lets a CrashReportStore's shutdown be passed wherever a plain () -> Unit callback is expected.
 */
package com.fyber.offerwall

/**
 * [ShutdownCallback] calls [CrashReportStore.shutdown].
 */
internal class ShutdownCallback(private val target: CrashReportStore) : () -> Unit {
    override fun invoke() {
        target.shutdown()
    }
}
