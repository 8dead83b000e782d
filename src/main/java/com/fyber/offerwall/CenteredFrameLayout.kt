/*
 * Frame layout that centers children whose layout params it converts and, for any nonzero height
 * spec, measures itself at exactly the given size.
 */
package com.fyber.offerwall

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class CenteredFrameLayout constructor(context: Activity): FrameLayout(context) {

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
        val newParam = super.generateLayoutParams(lp)
        // The cast holds because FrameLayout returns its own LayoutParams here, and any gravity
        // already set is replaced.
        val p = newParam as LayoutParams

        p.gravity = Gravity.CENTER
        return p
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // when a height is given, measure with exactly the given width and height
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)

        // Example: an AT_MOST 300 by 500 spec becomes EXACTLY 300 by 500, while a height of 0
        // leaves both specs unchanged.
        if (height > 0) {
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

}
