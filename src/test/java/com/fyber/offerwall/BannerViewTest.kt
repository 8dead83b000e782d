/*
 * Tests BannerView on its own, without the loader: the view is built for placement 9, loaded
 * through a layout listener, fed a display result and destroyed. The first test follows a banner
 * inside a caller's container from attaching through to destroy. The second checks that a banner
 * removed from its parent and then destroyed stays detached after the window width changes.
 */
package com.fyber.offerwall

import android.app.Activity
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.fyber.fairbid.ads.banner.internal.BannerView
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.mediation.request.MediationRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ScheduledThreadPoolExecutor

@RunWith(RobolectricTestRunner::class)
class BannerViewTest {
    @Test
    fun bannerInAContainerFillsItCentredShowsTheDisplayedAdAndLeavesOnDestroy() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity)
        val request = MediationRequest(AdType.BANNER, 9).apply { internalBannerOptions = InternalBannerOptions().setContainer(container) }
        val bannerView = BannerView(activity, 9, request, ScheduledThreadPoolExecutor(1), MainThreadExecutor.getInstance())
        // Loading through ViewGroupBannerListener adds the view to the container at once, filling
        // its width and centred.
        bannerView.load(activity, ViewGroupBannerListener(container))

        val params = bannerView.layoutParams as FrameLayout.LayoutParams
        assertSame(bannerView, container.getChildAt(0))
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, params.width)
        assertEquals(Gravity.CENTER_HORIZONTAL, params.gravity)

        var destroyed = false
        val ad = View(activity)
        val display = AdDisplay.newBuilder().build()
        // onDisplay is called before the display result is sent, so the view receives the wrapper
        // when it arrives.
        bannerView.onDisplay(display)
        display.displayEventStream.sendEvent(DisplayResult(object : BannerWrapper {
            override fun getRealBannerView() = ad
            override fun getAdWidth() = 320
            override fun getAdHeight() = 50
            override fun isUsingFullWidth() = false
            override fun isViewAvailable() = true
            override fun canRefresh() = true
            override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {}
            override fun destroyBanner(force: Boolean): Boolean { destroyed = true; return true }
        }))
        // Running the main looper lets posted main-thread work finish before the ad view and
        // loadedFuture are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(ad, bannerView.getChildAt(0))
        assertTrue(bannerView.loadedFuture.get())

        assertTrue(bannerView.markForDestroy())
        bannerView.destroy()
        assertEquals(0, container.childCount)
        // Destroy removes the banner from the container, destroys the wrapper and cancels the
        // request.
        assertTrue(destroyed && request.isCancelled())
    }

    @Test
    fun bannerDetachedElsewhereThenDestroyedStaysOffWhenTheWindowWidthChanges() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val bannerView = BannerView(activity, 9, MediationRequest(AdType.BANNER, 9), ScheduledThreadPoolExecutor(1), MainThreadExecutor.getInstance())
        // Loading through BannerLayoutController gives the banner a parent, which the test then
        // removes.
        bannerView.load(activity, BannerLayoutController(bannerView.internalBannerOptions))

        (bannerView.parent as ViewGroup).removeView(bannerView)
        bannerView.destroy()
        val decor = activity.window.decorView
        // Widening the decor view by 100 pixels lays it out at a new width, and the destroyed
        // banner must not be put back.
        decor.layout(0, 0, decor.width + 100, decor.height)
        assertNull(bannerView.parent)
    }
}
