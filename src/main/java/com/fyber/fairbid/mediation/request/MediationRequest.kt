package com.fyber.fairbid.mediation.request

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.offerwall.AuctionData
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One request for an ad of [adType] in placement [placementId]: its ids, banner options and
 * flags, and what happens to it (the displays it led to, the impression stored).
 */
class MediationRequest(val adType: Constants.AdType, val placementId: Int) {
    /** A request made for the same placement as [other], e.g. the exchange fallback's auction. */
    constructor(other: MediationRequest) : this(other.adType, other.placementId) {
        // The copy shares the session id, banner options and the auto and test-suite flags. It
        // still gets its own requestId, starts uncancelled, and has no displays and no impression
        // stored.
        mediationSessionId = other.mediationSessionId
        internalBannerOptions = other.internalBannerOptions
        isAutoRequest = other.isAutoRequest
        isTestSuiteRequest = other.isTestSuiteRequest
    }

    /**
     * Fresh for every instance, including copies.
     */
    val requestId: String = UUID.randomUUID().toString()
    /**
     * Random until the copy constructor replaces it with the original's.
     */
    var mediationSessionId: String = UUID.randomUUID().toString()
    var internalBannerOptions: InternalBannerOptions? = null
    var networkModel: NetworkModel? = null
    var auctionData: AuctionData? = null
    var adUnitId: Int = -1
    var isAutoRequest = false
    var isFastFirstRequest = false
    var isRefresh = false
    var bannerRefreshInterval = 0
    /** Refreshes in a row without fill after which a banner stops refreshing. */
    var bannerRefreshLimit = DEFAULT_BANNER_REFRESH_LIMIT
    var isTestSuiteRequest = false
        /**
         * Set only through setTestSuiteRequest or the copy constructor, and never cleared.
         */
        private set
    var executorService: ExecutorService? = null

    /**
     * Atomic so that a cancel on one thread is seen by isCancelled on another.
     */
    private val cancelled = AtomicBoolean(false)
    private val impressionStoreUpdated = AtomicBoolean(false)
    private val impressionStoreListeners = CopyOnWriteArrayList<Runnable>()
    private val displays = CopyOnWriteArrayList<AdDisplay>()

    fun setTestSuiteRequest() {
        isTestSuiteRequest = true
    }

    fun isCancelled(): Boolean = cancelled.get()

    fun cancel() {
        cancelled.set(true)
    }

    /** Why this request's ad could not be shown, once [sendDisplayFailed] said so. */
    @Volatile
    var displayFailure: DisplayResult? = null
        private set

    fun sendDisplayFailed(result: DisplayResult) {
        displayFailure = result
    }

    fun addDisplay(display: AdDisplay) {
        displays.add(display)
        // Runs on the main thread and completes firstDisplayResult with the display's first event,
        // or with its error.
        display.displayEventStream.firstEventFuture.addListener({ result, error ->
            if (error == null) firstDisplayResult.set(result) else firstDisplayResult.setException(error)
        }, com.fyber.offerwall.MainThreadExecutor.getInstance())
    }

    /** The first event of the request's first display. */
    private val firstDisplayResult: SettableFuture<DisplayResult> = SettableFuture.create()

    /** [listener] gets the first event of the request's first display, on the main thread. */
    fun addFirstDisplayEventListener(listener: (DisplayResult?, Throwable?) -> Unit) {
        // The listener also runs on the main thread, getting either a result or an error, with the
        // other null.
        firstDisplayResult.addCompletionListener(com.fyber.offerwall.MainThreadExecutor.getInstance(), listener)
    }

    /** Marks the impression stored and runs the listeners waiting for it. */
    fun setImpressionStoreUpdated(updated: Boolean) {
        // compareAndSet lets only the first call with true run the listeners. A call with false is
        // ignored and never clears the flag.
        if (updated && impressionStoreUpdated.compareAndSet(false, true)) {
            // Listeners run on the thread that stores the impression, and the list is emptied
            // afterwards so each runs once.
            impressionStoreListeners.forEach { it.run() }
            impressionStoreListeners.clear()
        }
    }

    /** Runs [listener] once the impression is stored (at once when it already is). */
    fun addImpressionStoreUpdatedListener(listener: Runnable) {
        // Runs on the caller's thread when the impression is already stored.
        if (impressionStoreUpdated.get()) listener.run() else impressionStoreListeners.add(listener)
    }

    override fun toString(): String = "MediationRequest{$adType, placement=$placementId, id=$requestId}"

    companion object {
        /** `refresh_no_fill_limit` when the banner configuration does not give one. */
        const val DEFAULT_BANNER_REFRESH_LIMIT = 3
    }
}
