/*
 * Tests banner events and banner placement through a shared AdEvents stream, a single-thread
 * executor and the main looper. showBanner() sends a show event and then a display result carrying
 * a fake wrapper, so the listener and MediationLoader see a banner arrive as in a real show.
 * Because that work hops between the executor and the main thread, each step is followed by
 * settle() before its effects are checked.
 */
package com.fyber.offerwall

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.ads.banner.internal.BannerView
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class BannerListenersTest {
    private val exec = ScheduledThreadPoolExecutor(1)
    private val events = AdEvents()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val calls = mutableListOf<String>()

    /**
     * Each pass waits for every task already queued on the single-thread exec, then runs what is
     * posted on the main looper. The second pass picks up work that either side handed to the
     * other during the first.
     */
    private fun settle() {
        repeat(2) {
            exec.submit {}.get()
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * A fixed 320 by 50 banner whose destroyBanner only records that it was called.
     */
    private inner class Wrapper : BannerWrapper {
        val view = View(activity)
        var destroyed = false
        override fun getRealBannerView(): View = view
        override fun getAdWidth() = 320
        override fun getAdHeight() = 50
        override fun isUsingFullWidth() = false
        override fun isViewAvailable() = true
        override fun canRefresh() = true
        override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}
        override fun destroyBanner(force: Boolean): Boolean { destroyed = true; return true }
    }

    /** A banner show for [request] whose display then delivers a banner view. */
    private fun showBanner(request: MediationRequest): Wrapper {
        val placement = Placement(request.placementId, "b", AdType.BANNER, listOf(AdUnit.DUMMY_AD_UNIT), false, false)
        val display = AdDisplay.newBuilder().build()
        events.eventStream.sendEvent(AdEvents.AdShowEvent(ShowRequest(AdResponse(placement, AdUnit.DUMMY_AD_UNIT, request, 0L, 0L), 0L, null), display))
        settle()
        // The display result goes to the display built above, and only after the show event has
        // been handled, so the wrapper lands on that show.
        return Wrapper().also { display.displayEventStream.sendEvent(DisplayResult(it)); settle() }
    }

    @Test
    fun bannerLoadIsReportedForTheFirstBannerOnlyAndFailuresAsErrors() {
        val holder = AdListenerHolder()
        events.eventStream.addListener(BannerEventListener(AutoRequestController(AtomicBoolean(false), exec),
            MainThreadExecutor.getInstance(), holder), Executor { it.run() })
        holder.bannerListener.set(object : BannerListener {
            override fun onLoad(placementId: String) { calls.add("load $placementId") }
            override fun onError(placementId: String, error: BannerError) { calls.add("error $placementId ${error.failure}") }
            override fun onRequestStart(placementId: String) { calls.add("requestStart $placementId") }
            override fun onShow(placementId: String, impressionData: ImpressionData) { calls.add("show $placementId") }
            override fun onClick(placementId: String) { calls.add("click $placementId") }
        })

        events.eventStream.sendEvent(AdEvents.AdRequestStartEvent(3, AdType.BANNER))
        val request = MediationRequest(AdType.BANNER, 3)
        showBanner(request)
        // A refresh copy of the same request delivers a second banner, which must not add another
        // load call.
        showBanner(MediationRequest(request).apply { isRefresh = true })
        // Placement 4 never showed a banner; its error result reaches onError with the failure
        // CANCELED.
        events.eventStream.sendEvent(AdEvents.AdShowEvent(4, BannerErrorDisplayResult(DisplayResult.Error(
            DisplayResult.ErrorType.INTERNAL_ERROR, "taken", com.fyber.fairbid.ads.RequestFailure.CANCELED)), AdType.BANNER))
        settle()

        // Exactly these three calls are expected: there is no second load for the refresh and no
        // show or click entry.
        assertEquals(listOf("requestStart 3", "load 3", "error 4 CANCELED"), calls)
    }

    @Test
    fun bannerInAContainerIsCentredAndHideShowSwapsBackThenDestroyRemovesIt() {
        val loader = MediationLoader(events, StartedSdk.start().state.adEventReporter, exec, MainThreadExecutor.getInstance(), ScreenUtils(activity))
        val container = FrameLayout(activity)
        val request = MediationRequest(AdType.BANNER, 9).apply { internalBannerOptions = InternalBannerOptions().setContainer(container) }
        loader.displayBanner(activity, request)
        val wrapper = showBanner(request)

        // displayBanner put a BannerView at index 0 of the container, and the display placed the
        // wrapper's view inside it.
        val bannerView = container.getChildAt(0) as BannerView
        val params = bannerView.layoutParams as FrameLayout.LayoutParams
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, params.width)
        assertEquals(Gravity.CENTER_HORIZONTAL, params.gravity)
        assertSame(wrapper.view, bannerView.getChildAt(0))

        loader.hideBanner(9)
        settle()
        assertEquals(View.GONE, bannerView.visibility)
        // A fresh request for the same placement and container shows the hidden banner again. It
        // reuses the same BannerView rather than adding a second child.
        loader.displayBanner(activity, MediationRequest(AdType.BANNER, 9).apply { internalBannerOptions = InternalBannerOptions().setContainer(container) })
        settle()
        assertEquals(View.VISIBLE, bannerView.visibility)
        assertSame(bannerView, container.getChildAt(0))
        assertEquals(1, container.childCount)

        loader.destroyBanner(9)
        settle()
        assertEquals(0, container.childCount)
        assertTrue(wrapper.destroyed)
        // Destroying empties the container, destroys the wrapper and drops placement 9 from the
        // loader's banners map.
        assertNull(loader.banners[9])
    }

    @Test
    fun aBannerOfAnotherSizeDoesNotTakeASlotAnotherPlacementHolds() {
        val loader = MediationLoader(events, StartedSdk.start().state.adEventReporter, exec, MainThreadExecutor.getInstance(), ScreenUtils(activity))
        val at = { id: Int, position: Int, size: BannerSize ->
            loader.displayBanner(activity, MediationRequest(AdType.BANNER, id).apply {
                internalBannerOptions = InternalBannerOptions().setBannerSize(size).apply { this.position = position }
            })
        }
        // Placement 1 takes the top and placement 2 the bottom; placement 1 then asks for the
        // bottom at a different size.
        at(1, InternalBannerOptions.POSITION_TOP, BannerSize.SMART)
        at(2, InternalBannerOptions.POSITION_BOTTOM, BannerSize.SMART)
        at(1, InternalBannerOptions.POSITION_BOTTOM, BannerSize.MREC)
        settle()
        // The bottom slot stays with placement 2, and placement 1 keeps the top.
        assertEquals(2, loader.bannerPlacementIds[InternalBannerOptions.POSITION_BOTTOM])
        assertEquals(1, loader.bannerPlacementIds[InternalBannerOptions.POSITION_TOP])
    }
}
