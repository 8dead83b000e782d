package com.fyber.fairbid.common.concurrency

/** A [SettableFuture] that others complete and the owner checks. */
class VerifiableSettableFuture<T> private constructor() : SettableFuture<T>() {
    /**
     * The constructor is private, so instances come only from create.
     */
    companion object {
        @JvmStatic
        fun <T> create(): VerifiableSettableFuture<T> = VerifiableSettableFuture()
    }
}
