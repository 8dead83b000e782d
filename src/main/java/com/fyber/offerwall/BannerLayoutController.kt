package com.fyber.offerwall

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout

import com.fyber.fairbid.ads.banner.internal.BannerView
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.internal.InsetCompat
import com.fyber.fairbid.internal.Logger

import java.lang.ref.WeakReference

internal class BannerLayoutController(private val bannerOptions: InternalBannerOptions) :
    BannerLifecycleListener,
    View.OnLayoutChangeListener {

    private var banner: BannerView? = null
    /**
     * Weak, so the controller does not keep a finished activity alive.
     */
    private var activityRef: WeakReference<Activity>? = null

    override fun attachBanner(bannerView: BannerView, activity: Activity) {
        this.banner = bannerView
        activityRef = WeakReference(activity)

        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            // CENTER_HORIZONTAL is ORed in, so the banner is always centred horizontally whatever
            // vertical position is configured.
            gravity = bannerOptions.position or Gravity.CENTER_HORIZONTAL
        }

        val hasCutoutLayoutInShortEdges = InsetCompat.isLayoutInDisplayCutoutShortEdges(activity.window)
        // The controller listens to the decor view so that a width change can re-run this method;
        // hideBanner and onLayoutChange unregister it before re-attaching, which keeps it from
        // being registered twice.
        activity.window.decorView.addOnLayoutChangeListener(this)

        // When the banner sits at the top and the window draws into the cutout area,
        // the banner is moved down by the top inset so it stays fully visible.
        if (hasCutoutLayoutInShortEdges && bannerOptions.position == Gravity.TOP) {
            layoutParams.setMargins(
                0, InsetCompat.getTopInset(activity.window.decorView.rootView), 0, 0
            )
        }
        activity.addContentView(bannerView, layoutParams)
    }

    override fun hideBanner(bannerView: BannerView) {
        // An unattached banner is not removed again, but the layout listener is unregistered
        // either way.
        if (bannerView.parent != null) {
            (bannerView.parent as ViewManager).removeView(bannerView)
        }
        activityRef?.get()
            ?.window
            ?.decorView
            ?.removeOnLayoutChangeListener(this)
    }

    override fun showBanner(bannerView: BannerView) {
        // NOOP
    }

    /**
     * Called when the layout of the decor view changes. If its width changed, the banner is
     * detached and attached again so that its position is updated.
     */
    override fun onLayoutChange(
        v: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        val oldWidth = oldRight - oldLeft
        val newWidth = right - left
        // Only a width change re-attaches the banner, so a height-only change such as a keyboard
        // resize is ignored.
        if (oldWidth != newWidth) {
            // Only a change of the width matters here.

            banner?.let { banner ->
                activityRef?.get()
                    ?.window
                    ?.decorView
                    ?.removeOnLayoutChangeListener(this)

                (banner.parent as ViewGroup).removeView(banner)

                // If the activity has been collected, the banner stays detached and only an error
                // is logged.
                activityRef?.get()?.let { activity ->
                    attachBanner(banner, activity)
                } ?: Logger.error(
                    "DirectPopupContainer - The activity reference is null, unable to update " +
                        "the banner"
                )
            }
        }
    }
}
