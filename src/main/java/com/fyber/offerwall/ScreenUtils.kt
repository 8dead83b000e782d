package com.fyber.offerwall

import android.content.Context
import android.content.res.Configuration

/**
 * Simple class wrapping Android Context and providing methods responsible for obtaining various
 * data connected with device's screen (e.g. is it a tablet?)
 */
class ScreenUtils(val context: Context) {

    /**
     * Screen size bucket is read once; later configuration changes are not reflected.
     */
    val isTablet : Boolean by lazy {
        (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
         Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    val isBanner300x250 by lazy {
        (context.resources.displayMetrics.widthPixels == 300 && context.resources.displayMetrics.heightPixels == 250) ||
                (context.resources.displayMetrics.heightPixels == 300 && context.resources.displayMetrics.widthPixels == 250)
    }

    /**
     * Captured at construction, so dpToPx keeps using the density from that moment.
     */
    private val density = context.resources.displayMetrics.density

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel, e.g. 50 dp at density 2.75 gives
     * 137.5 + 0.5 = 138 px.
     */
    fun dpToPx(dp: Int): Int {
        return (dp * density + 0.5f).toInt()
    }
}
