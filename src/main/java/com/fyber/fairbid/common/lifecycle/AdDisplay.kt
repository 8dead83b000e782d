package com.fyber.fairbid.common.lifecycle

import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.common.concurrency.SettableFuture

/**
 * The result channels of one show: the display outcome, clicks, billable impression, reward,
 * close and ad metadata. The network's cached ad completes them; the SDK listens.
 */
class AdDisplay private constructor(private val billableImpressionCallback: Boolean) {
    /** Every display outcome; the first also completes [adDisplayedListener]. */
    @JvmField
    val displayEventStream = EventStream<DisplayResult>()

    /** True once the ad shows, false if it failed to. */
    @JvmField
    val adDisplayedListener: SettableFuture<Boolean> = SettableFuture.create()

    @JvmField
    val clickEventStream = EventStream<Boolean>()

    @JvmField
    val billableImpressionListener: SettableFuture<Boolean> = SettableFuture.create()

    @JvmField
    val rewardListener: SettableFuture<Boolean> = SettableFuture.create()

    @JvmField
    val closeListener: SettableFuture<Boolean> = SettableFuture.create()

    @JvmField
    val reportAdMetadataListener: SettableFuture<Result<MetadataReport>> = SettableFuture.create()

    /**
     * Runnable::run handles each result on the sending thread. Only the first display result
     * counts, because a completed future ignores later sets.
     */
    init {
        displayEventStream.addListener({ result -> adDisplayedListener.set(result.isSuccess) }, Runnable::run)
    }

    /** Whether the network tells of billable impressions (else a display counts as one). */
    fun supportsBillableImpressionCallback(): Boolean = billableImpressionCallback

    /**
     * Support for the billable impression callback is false unless it is set.
     */
    class Builder {
        private var billableImpressionCallback = false

        fun supportsBillableImpressionCallback(supports: Boolean): Builder = apply { billableImpressionCallback = supports }

        fun build(): AdDisplay = AdDisplay(billableImpressionCallback)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
