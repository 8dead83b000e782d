package com.fyber.offerwall

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchResult

/** A network fetch under way since [startTime]; [future] gives its result. */
class FetchHandle(val startTime: Long) {
    /**
     * Each handle has its own future, which starts unset.
     */
    val future: SettableFuture<FetchResult> = SettableFuture.create()

    /** Set when the fetch was answered from the adapter's cache rather than the network. */
    var retried = false
}
