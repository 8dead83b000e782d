package com.fyber.fairbid.ads.banner.internal

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.offerwall.BannerLifecycleListener
import com.fyber.offerwall.MainThreadExecutor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * The view a banner placement is shown in. [load] places it through its [BannerLifecycleListener];
 * each ad display handed to [onDisplay] puts that display's banner inside it (first load and
 * refreshes alike). [loadedFuture] completes with the first display result. While it is shown, the
 * refresh planned after each banner request ([scheduleRefresh]) runs on the configured interval.
 */
class BannerView(
    activity: Activity,
    val placementId: Int,
    val mediationRequest: MediationRequest,
    private val executorService: ScheduledExecutorService,
    private val mainThreadExecutor: MainThreadExecutor
) : FrameLayout(activity) {
    /**
     * This shares the request's options object, creating and attaching one if the request has
     * none, so the view and the request read the same options.
     */
    val internalBannerOptions: InternalBannerOptions =
        mediationRequest.internalBannerOptions ?: InternalBannerOptions().also { mediationRequest.internalBannerOptions = it }
    /**
     * markForDestroy sets waitingDestroy, which stops new refreshes from being planned. destroy
     * sets destroyed, which makes later displays and swaps do nothing.
     */
    val waitingDestroy = AtomicBoolean(false)
    val destroyed = AtomicBoolean(false)
    val loadedFuture: SettableFuture<Boolean> = SettableFuture.create()
    var bannerContainer: BannerLifecycleListener? = null
        private set
    private var activity: Activity = activity
    private var bannerWrapper: BannerWrapper? = null
    private var sizeChangeListener: BannerWrapper.OnSizeChangeListener? = null

    /** Refreshes in a row that got no fill (the refresh stops at the configured limit). */
    val refreshNoFills = AtomicInteger()
    /**
     * This handler runs on the main looper. The refresh fields are touched only from it and from
     * mainThreadExecutor tasks.
     */
    private val refreshHandler = Handler(Looper.getMainLooper())
    private var refresh: Runnable? = null
    /**
     * The value is 0 until scheduleRefresh sets it. Each resume waits this long before the refresh
     * runs.
     */
    private var refreshDelayMs = 0L
    /**
     * True while a tick is posted, which keeps resumeRefresh from posting a second one.
     */
    private var refreshPending = false
    /**
     * The refresh runs once: it is cleared before it runs, so a new refresh needs another
     * scheduleRefresh. If the view is hidden or destroyed when the tick comes, the refresh is
     * dropped.
     */
    private val refreshTick = Runnable {
        refreshPending = false
        if (visibility == VISIBLE && !destroyed.get()) refresh.also { refresh = null }?.run()
    }

    /**
     * Both sizes are 0 before any banner is shown and after destroy.
     */
    val adWidth: Int
        get() = bannerWrapper?.getAdWidth() ?: 0
    val adHeight: Int
        get() = bannerWrapper?.getAdHeight() ?: 0

    /**
     * The container is recorded before attaching, so bannerContainer is already set when
     * attachBanner calls back.
     */
    fun load(activity: Activity, listener: BannerLifecycleListener) {
        this.activity = activity
        bannerContainer = listener
        listener.attachBanner(this, activity)
    }

    /** Shows the banner of [adDisplay] once its display result arrives. */
    fun onDisplay(adDisplay: AdDisplay) {
        // The listener runs on mainThreadExecutor because it changes the view hierarchy.
        adDisplay.displayEventStream.firstEventFuture.addListener({ result, _ ->
            val wrapper = result!!.bannerWrapper
            val view = wrapper?.getRealBannerView()
            // A display that arrives after destroy, fails, or has no view is not shown, and
            // loadedFuture gets false.
            if (result.isSuccess && view != null && !destroyed.get()) {
                val old = bannerWrapper
                bannerWrapper = wrapper
                wrapper.setSizeChangeListener(sizeChangeListener)
                // The new view is detached from any former parent first, because addView throws
                // for a child that already has a parent.
                removeAllViews()
                (view.parent as? ViewGroup)?.removeView(view)
                addView(view, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                Logger.debug("BannerView - placement $placementId shows ${view.contentDescription ?: view}")
                wrapper.onBannerAttachedToView()
                // The previous wrapper is destroyed only after the new banner is attached, so the
                // place is never left empty. A wrapper shown twice is kept.
                if (old != null && old !== wrapper) old.destroyBanner(false)
                bannerContainer?.showBanner(this)
                loadedFuture.set(true)
            } else {
                Logger.debug("BannerView - no banner to show for placement $placementId: $result")
                loadedFuture.set(false)
            }
        }, mainThreadExecutor)
    }

    /** Runs [action] on the UI thread [delayMs] ms from now while the view is shown ([stopRefresh] until [resumeRefresh]). */
    fun scheduleRefresh(delayMs: Long, action: Runnable) = mainThreadExecutor.submit({
        // Any waiting tick is cancelled first, so only the latest action and delay are kept.
        stopRefresh()
        refresh = action
        refreshDelayMs = delayMs
        resumeRefresh()
    }, true)

    /** The refresh waits (the view is hidden or gone). */
    fun stopRefresh() = mainThreadExecutor.submit({
        refreshPending = false
        refreshHandler.removeCallbacks(refreshTick)
    }, true)

    /** The waiting refresh runs its full interval from now (the view is shown again). */
    fun resumeRefresh() = mainThreadExecutor.submit({
        // A pending tick is left as it is, so a second resume does not restart the interval. After
        // stopRefresh, the full delay runs again. Nothing is planned once the view is destroyed or
        // marked for destroy.
        if (!refreshPending && refresh != null && !destroyed.get() && !waitingDestroy.get()) {
            refreshPending = true
            refreshHandler.postDelayed(refreshTick, refreshDelayMs)
        }
    }, true)

    /**
     * The listener is kept so that each later display's wrapper gets it as well.
     */
    fun setOnSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {
        sizeChangeListener = listener
        bannerWrapper?.setSizeChangeListener(listener)
    }

    /** Moves the view to [options]' place; false when it is destroyed. */
    fun swapContainer(options: InternalBannerOptions, listener: BannerLifecycleListener): Boolean {
        if (destroyed.get()) return false
        // The old container lets go of the view before the new one attaches it.
        bannerContainer?.hideBanner(this)
        // Only the container and position are copied; size, adaptivity and refresh mode stay the
        // view's own.
        internalBannerOptions.setContainer(options.container)
        internalBannerOptions.position = options.position
        load(activity, listener)
        // The view is shown at once only if a banner has already loaded. Otherwise the next
        // successful display shows it.
        if (bannerWrapper != null) listener.showBanner(this)
        return true
    }

    /** True for the first call only: the view is then no longer reused. */
    fun markForDestroy(): Boolean = waitingDestroy.compareAndSet(false, true)

    fun destroy() {
        // compareAndSet makes the teardown run only once, even if destroy is called twice or from
        // two threads.
        if (destroyed.compareAndSet(false, true)) {
            // A tick that was already posted also finds destroyed set and skips its action.
            stopRefresh()
            bannerContainer?.hideBanner(this)
            removeAllViews()
            bannerWrapper?.destroyBanner(true)
            bannerWrapper = null
            mediationRequest.cancel()
        }
    }
}
