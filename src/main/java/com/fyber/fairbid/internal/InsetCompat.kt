/*
 * Answers whether a window lays out into short-edge cutouts, and reads a view's top and bottom
 * system insets.
 */
package com.fyber.fairbid.internal

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager

/** Display-cutout mode and system insets of a window. */
object InsetCompat {
    /**
     * False for a null window or below API 28, where the cutout-mode attribute does not exist.
     */
    @JvmStatic
    fun isLayoutInDisplayCutoutShortEdges(window: Window?): Boolean =
        window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            window.attributes.layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES

    /**
     * The insets are null until the view is attached, which gives 0 here.
     */
    @JvmStatic
    fun getTopInset(view: View): Int = view.rootWindowInsets?.systemWindowInsetTop ?: 0

    @JvmStatic
    fun getBottomInset(view: View): Int = view.rootWindowInsets?.systemWindowInsetBottom ?: 0
}
