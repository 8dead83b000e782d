/*
 * Holds a fetch timeout's length and its scheduler, two atomic flags that both start false, and a
 * verifiable future paired with a plain result future.
 */
package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.concurrency.VerifiableSettableFuture
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean

internal class FetchTimeoutGuard(
    private val timeoutMs: Long,
    private val executorService: ScheduledExecutorService
) {
    private val timedOut = AtomicBoolean(false)
    private val completed = AtomicBoolean(false)
    private val verifiedResult = VerifiableSettableFuture.create<Boolean>()
    private val resultFuture = SettableFuture.create<Boolean>()

    init {
        // The linking happens at construction, so every guard has its two futures joined through
        // the given scheduler before any other use.
        FutureUtils.linkHandlerToCompleter(verifiedResult, resultFuture, executorService)
    }
}
