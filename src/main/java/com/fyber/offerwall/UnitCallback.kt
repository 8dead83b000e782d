package com.fyber.offerwall

/**
 * [UnitCallback] calls [ShutdownTarget.shutdown].
 */
internal class UnitCallback(private val target: ShutdownTarget) : () -> Unit {
    /**
     * Each call forwards to shutdown on the target.
     */
    override fun invoke() {
        target.shutdown()
    }
}
