/*
 * Shows a banner in a PopupWindow over the host activity, anchored to the decor root view.
 * Negative y offsets move it to the top or bottom of the window. attachBanner stores the view and
 * activity, then either shows at once or sets pendingShow for showBanner, which builds the popup.
 * Both paths end in showPopup and updatePopupSize. Later size requests from the banner and
 * decor-view layout changes after an orientation flip feed back into updatePopupSize. The
 * requested size, insets, notch height and UI flags are shared fields that every recomputation
 * reads.
 */
package com.fyber.offerwall

import android.app.Activity
import android.content.res.Configuration.ORIENTATION_LANDSCAPE
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.View.OnLayoutChangeListener
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.PopupWindow.OnDismissListener
import com.fyber.fairbid.ads.banner.internal.BannerView
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.banner.BannerWrapper.OnSizeChangeListener
import com.fyber.fairbid.internal.InsetCompat
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.PopupWindowCompatLayoutType
import java.util.concurrent.atomic.AtomicBoolean

internal class PopupBannerContainer(
    private val bannerOptions: InternalBannerOptions,
    private val screenUtils: ScreenUtils,
    private val bannerController: MediationLoader
) : BannerLifecycleListener,
    OnLayoutChangeListener, OnDismissListener, OnSizeChangeListener {

    private var popupWindow: PopupWindow? = null
    private var activity: Activity? = null
    private var bannerView: BannerView? = null
    /**
     * Set by attachBanner when no popup exists yet. showBanner does anything only while it is
     * true, and both showBanner and hideBanner clear it.
     */
    private var pendingShow = false
    /**
     * True when the banner requested height -1. The bottom offset then uses the whole window
     * height instead of the ad height.
     */
    private var fillsHeight = false
    private var bottomInset = 0
    private var topInset = 0
    private var systemUiFlags = 0
    /**
     * -1 when no notch was detected. Otherwise it holds the second element of the reflective
     * notch-size array, or 0 if that call failed. A value of 0 or more selects window-attribute UI
     * flags and disables clipping in updatePopupSize.
     */
    private var notchHeight = 0
    /**
     * Pending size from onSizeChange. A positive value is used as pixels, -1 means the full
     * display dimension, and anything else falls back to the measured view. sizeLayoutListener
     * resets both to 0.
     */
    private var requestedWidth = 0
    private var requestedHeight = 0

    /**
     * Atomic, so that compareAndSet in onLayoutChange can test for an orientation flip and record
     * it in one step.
     */
    private val isLandscape = AtomicBoolean(false)

    /**
     * One-shot listener armed on the popup content's parent. It waits for the first layout with a
     * positive width, removes itself and resolves the pending size. Only then does it subscribe
     * this container to decor-view layout and dismiss events. Example: requestedWidth 728 and
     * requestedHeight 0 on a view measured 1080x150 give a popup of 728x150.
     */
    private val sizeLayoutListener: OnLayoutChangeListener = object :
        OnLayoutChangeListener {
        override fun onLayoutChange(
            v: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            if (v.width > 0) {
                v.removeOnLayoutChangeListener(this)
                val popupWidth =
                    if (requestedWidth > 0) requestedWidth else
                        if (requestedWidth == -1) Resources.getSystem().displayMetrics.widthPixels else v.width
                val popupHeight =
                    if (requestedHeight > 0) requestedHeight else
                        if (requestedHeight == -1) Resources.getSystem().displayMetrics.heightPixels else v.height

                // Reset so that each request is applied only once. After this, showPopup computes
                // an x offset of 0.
                requestedWidth = 0
                requestedHeight = 0

                val window = activity?.window
                val popUpWindow = popupWindow
                // If the activity or popup is gone by now, the listener is already detached and
                // nothing further happens.
                if (activity == null || window == null || popUpWindow == null) {
                    return
                }
                window.decorView.addOnLayoutChangeListener(this@PopupBannerContainer)
                popUpWindow.setOnDismissListener(this@PopupBannerContainer)
                updatePopupSize(popupWidth, popupHeight)
            }
        }
    }

    override fun attachBanner(bannerView: BannerView, activity: Activity) {
        this.bannerView = bannerView
        this.activity = activity
        isLandscape.set(activity.resources.configuration.orientation == ORIENTATION_LANDSCAPE)
        // The reflective call's int array is indexed at 1. Any failure, including a missing class,
        // yields 0, and devices without this notch store -1.
        notchHeight = if (HuaweiNotchUtils.hasNotch(bannerView.context)) {
            try {
                val notchSizeClass = activity.classLoader
                    .loadClass("com.huawei.android.util.HwNotchSizeUtil")
                val getNotchSizeMethod = notchSizeClass.getMethod("getNotchSize")
                getNotchSizeMethod.invoke(notchSizeClass) as IntArray
            } catch (ignored: Throwable) {
                intArrayOf(0, 0)
            }[1]
        } else {
            -1
        }
        // An existing popup is shown again at once. Otherwise showing waits for showBanner, which
        // acts only while pendingShow is set.
        if (popupWindow != null) {
            showPopup(
                bannerView,
                InsetCompat.isLayoutInDisplayCutoutShortEdges(activity.window) || HuaweiNotchUtils.hasNotch(
                    activity
                )
            )
        } else {
            pendingShow = true
        }
    }

    override fun hideBanner(bannerView: BannerView) {
        pendingShow = false
        // Once sizeLayoutListener has registered this container as the dismiss listener, dismissal
        // also detaches the decor-view layout listener via onDismiss.
        if (isPopupActive) {
            popupWindow?.dismiss()
        }
    }

    /**
     * showAsDropDown on the full-window root view places the popup below the anchor, so negative
     * offsets lift it into the window. Bottom example: window 2000, ad height 150, bottom inset 24
     * and portrait notch 80 give -150-24+80 = -94. Top example: window 2000, top inset 0 and the
     * same notch give -2080. An ad height of 0 or less falls back to 90dp on tablets and 50dp
     * otherwise.
     */
    private fun calculateYOffset(view: BannerView): Int {
        val windowHeight = windowHeight
        val currentActivity = activity ?: throw IllegalStateException("PopupViewPopupContainer - activity was null")
        val windowWidth = currentActivity.window?.decorView?.rootView?.width ?: with(
            currentActivity.windowManager.defaultDisplay
        ) {
            val outMetrics = DisplayMetrics()
            getMetrics(outMetrics)
            outMetrics.widthPixels
        }
        // A notchHeight of -1 counts as 0. The notch correction applies only in portrait, judged
        // by window height being greater than width.
        val orientationInset = 0.coerceAtLeast(notchHeight)
        return when (bannerOptions.position) {
            Gravity.BOTTOM -> -(if (fillsHeight) windowHeight else view.adHeight.takeIf { it > 0 }
                ?: screenUtils.dpToPx(if (screenUtils.isTablet) 90 else 50)) - bottomInset + (if (windowHeight > windowWidth) orientationInset else 0)
            Gravity.TOP -> (-windowHeight) + topInset - if (windowHeight > windowWidth) orientationInset else 0
            else -> (-windowHeight) + topInset - if (windowHeight > windowWidth) orientationInset else 0
        }
    }

    /**
     * Detaches the decor-view listener so that a dismissed popup stops reacting to window layouts.
     */
    override fun onDismiss() {
        activity?.window?.decorView?.removeOnLayoutChangeListener(this)
    }

    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Runs for decor-view layouts once sizeLayoutListener has registered it, and ignores them
        // while the popup is hidden.
        val currentActivity = activity
        val popUpWindow = popupWindow
        if (popUpWindow?.isShowing != true) {
            return
        }
        // Acts only when the width changed and the orientation really flipped. compareAndSet
        // expects the opposite of the new orientation, so a width change within one orientation
        // fails and is ignored. Example: 1080x2000 becoming 2000x1080 moves isLandscape from false
        // to true.
        if (right - left != oldRight - oldLeft && isLandscape.compareAndSet(right - left <= bottom - top, right - left > bottom - top)) {
            if (currentActivity != null) {
                if (InsetCompat.isLayoutInDisplayCutoutShortEdges(currentActivity.window)) {
                    bottomInset = InsetCompat.getBottomInset(rootView)
                    topInset = InsetCompat.getTopInset(rootView)
                }
            } else {
                throw IllegalStateException("PopupViewPopupContainer - either activity or popUpWindow was null")
            }
            // The popup's current size is kept; only the insets and offsets are recomputed.
            updatePopupSize(popUpWindow.width, popUpWindow.height)
        }
    }

    /**
     * Only records the request. While the popup is showing, it also re-arms sizeLayoutListener, so
     * the size takes effect at the next layout with a positive width.
     */
    override fun onSizeChange(requestedWidth: Int, requestedHeight: Int) {
        this.requestedWidth = requestedWidth
        this.requestedHeight = requestedHeight
        fillsHeight = requestedHeight == -1
        val popupWindow = popupWindow
        if (popupWindow?.isShowing == true) {
            // re-apply system UI visibility on size change
            popupWindow.contentView.systemUiVisibility = systemUiFlags

            ((popupWindow.contentView?.parent as? ViewGroup) ?: bannerView?.rootView as? ViewGroup)?.apply {
                id = android.R.id.content
                addOnLayoutChangeListener(sizeLayoutListener)
            }
        }
    }

    /**
     * Uses the decor root view's height, falling back to default display metrics only when the
     * window or decor view is null. Throws when no activity is attached.
     */
    private val windowHeight: Int
        get() {
            val currentActivity = this.activity ?: throw IllegalStateException("PopupViewPopupContainer - activity was null")
            val windowHeight = currentActivity.window?.decorView?.rootView?.height ?: with(
                currentActivity.windowManager.defaultDisplay
            ) {
                val outMetrics = DisplayMetrics()
                getMetrics(outMetrics)
                outMetrics.heightPixels
            }
            return windowHeight
        }

    /**
     * Anchor for both showing and updating the popup. Throws instead of returning null.
     */
    private val rootView: View
        get() {
            val currentActivity = this.activity ?: throw IllegalStateException("PopupViewPopupContainer - activity was null")
            return currentActivity.window?.decorView?.rootView ?: throw IllegalStateException("PopupViewPopupContainer - window was null")
        }

    override fun showBanner(bannerView: BannerView) {
        // Acts only after attachBanner set pendingShow and while the banner is not destroyed. A
        // popup that is already showing is left untouched and pendingShow stays set.
        if (pendingShow && !bannerView.destroyed.get()) {
            val popupWindow = this.popupWindow
            if (popupWindow?.isShowing != true) {
                // Width is the ad's width and height wraps the content. Animation style 0 shows
                // the popup without animation.
                this.popupWindow = PopupWindow(
                    bannerView,
                    bannerView.adWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).also {
                    bannerView.setOnSizeChangeListener(this@PopupBannerContainer)
                    it.animationStyle = 0
                }

                val currentActivity = this.activity
                val window = currentActivity?.window
                if (currentActivity == null || window == null) {
                    throw IllegalStateException("PopupViewPopupContainer - either activity or window was null")
                }
                // Flags come from the window attributes on the notch path and from the decor view
                // otherwise. They are copied to the popup content now and re-applied in
                // onSizeChange.
                systemUiFlags = if (notchHeight >= 0) {
                    window.attributes.systemUiVisibility
                } else {
                    window.decorView.systemUiVisibility
                }
                this.popupWindow?.contentView?.systemUiVisibility = systemUiFlags
                val layoutInDisplayCutoutShortEdges = InsetCompat.isLayoutInDisplayCutoutShortEdges(window) || HuaweiNotchUtils.hasNotch(currentActivity)
                // Cutout or notch layouts use a sub-panel window and record the insets used by the
                // offset calculation. Otherwise API 28 and later get an attached-dialog type and
                // older releases a sub panel.
                val type = if (layoutInDisplayCutoutShortEdges) {
                    bottomInset = InsetCompat.getBottomInset(rootView)
                    topInset = InsetCompat.getTopInset(rootView)
                    WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
                } else {
                    WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL
                }
                PopupWindowCompatLayoutType.setWindowLayoutType(this.popupWindow, type)
                showPopup(bannerView, layoutInDisplayCutoutShortEdges)
                pendingShow = false
            }
        }
    }

    /**
     * Example: window width 1080 and requestedWidth 728 give an x offset of (1080-728)/2 = 176.
     * Without a positive request the offset is 0.
     */
    private fun showPopup(view: BannerView, layoutInDisplayCutoutShortEdges: Boolean) {
        val xOffset: Int
        if (requestedWidth > 0) {
            val currentActivity = this.activity ?: throw IllegalStateException("PopupViewPopupContainer - activity was null")
            val windowWidth = currentActivity.window?.decorView?.rootView?.width ?: with(
                currentActivity.windowManager.defaultDisplay
            ) {
                val outMetrics = DisplayMetrics()
                getMetrics(outMetrics)
                outMetrics.widthPixels
            }
            xOffset = (windowWidth - requestedWidth) / 2
        } else {
            xOffset = 0
        }
        val yOffset = calculateYOffset(view)
        popupWindow?.isTouchable = true
        if (layoutInDisplayCutoutShortEdges) {
            popupWindow?.isClippingEnabled = false
        }

        val currentActivity = activity
        // When the activity is missing or finishing, the popup is not shown and bannerController
        // destroys the banner by its placement id.
        if (currentActivity != null && !currentActivity.isFinishing) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                popupWindow?.run {
                    showAsDropDown(rootView, xOffset, yOffset, Gravity.CENTER)
                    updatePopupSize(width, height)
                }
            } else {
                popupWindow?.run {
                    showAsDropDown(rootView, xOffset, yOffset)
                    updatePopupSize(width, height)
                }
            }
        } else {
            Logger.debug("PopupViewPopupContainer - The banner can't be shown as the activity is either finished or being finished right now. We're destroying the banner so we can show it again later and keep the SDK on a 'good' state.")
            bannerController.destroyBanner(view.placementId)
        }
        ((popupWindow?.contentView?.parent as? ViewGroup) ?: view.rootView as? ViewGroup)?.apply {
            id = android.R.id.content
            addOnLayoutChangeListener(sizeLayoutListener)
        }
    }

    /**
     * Recomputes both offsets for the given size and repositions the popup against the root view.
     * It throws without a banner view, even when the update itself would be skipped.
     */
    private fun updatePopupSize(width: Int, height: Int) {
        val yOffset = calculateYOffset(bannerView ?: throw IllegalStateException("PopupViewPopupContainer - Unable to update the PopUpLayout: bannerView was null"))
        val xOffset = if (width > 0) {
            val currentActivity = activity ?: throw IllegalStateException("PopupViewPopupContainer - activity was null")
            val windowWidth = currentActivity.window?.decorView?.rootView?.width ?: with(
                currentActivity.windowManager.defaultDisplay
            ) {
                val outMetrics = DisplayMetrics()
                getMetrics(outMetrics)
                outMetrics.widthPixels
            }
            (windowWidth - width) / 2
        } else {
            0
        }
        // Skipped when the activity is gone or finishing, or when no popup exists.
        if (isPopupActive) {
            if (notchHeight >= 0) {
                popupWindow?.isClippingEnabled = false
            }
            popupWindow?.update(rootView, xOffset, yOffset, width, height)
        }
    }

    /**
     * False when no activity is attached, because a null isFinishing is not equal to false.
     */
    private val isPopupActive: Boolean
        get() = activity?.isFinishing == false && popupWindow != null
}
