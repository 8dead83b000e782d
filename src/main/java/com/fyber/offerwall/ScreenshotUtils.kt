package com.fyber.offerwall

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.fyber.fairbid.internal.Logger

/** Draws an activity's or a view's content into a bitmap. */
internal class ScreenshotUtils private constructor() {
    /** The content of [activity]'s window showing a [network] ad of type code [adTypeCode]; null when it cannot be drawn. */
    fun captureActivity(network: String, activity: Activity, adTypeCode: Int): Bitmap? =
        activity.window?.decorView?.let { captureView(network, it) }

    /** The content of [view]; null when it has no size yet. */
    fun captureView(network: String, view: View): Bitmap? {
        // A view that has not been laid out has zero size, and Bitmap.createBitmap throws on a
        // zero width or height.
        if (view.width <= 0 || view.height <= 0) {
            Logger.debug("ScreenshotUtils - $network: the view has no size yet")
            return null
        }
        // ARGB_8888 takes four bytes a pixel, so a 1080 by 1920 view needs 8,294,400 bytes.
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    companion object {
        /**
         * This is the one shared instance, and the private constructor keeps others from being
         * made.
         */
        val instance = ScreenshotUtils()
    }
}
