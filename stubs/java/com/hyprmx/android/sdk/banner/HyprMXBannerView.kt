// Stand-in for the HyprMX SDK's banner view: a plain purple View of the asked size (dp); loadAd() fills unless
// the host turned the placement off or it contains "nofill"; a click raises onAdClicked.
package com.hyprmx.android.sdk.banner

import android.app.Activity
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.View
import com.hyprmx.android.sdk.core.HyprMX
import com.hyprmx.android.sdk.core.HyprMXErrors
import org.qtproject.qt5.android.host.StandInAds

class HyprMXBannerView(
    activity: Activity,
    attrs: AttributeSet?,
    private val placementName: String,
    val adSize: HyprMXBannerSize
) : View(activity, attrs) {
    private var listener: HyprMXBannerListener? = null

    init {
        setBackgroundColor(Color.rgb(0x88, 0x33, 0xaa))
        contentDescription = "HyprMX banner $placementName"
        setOnClickListener { listener?.onAdClicked(this) }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        setMeasuredDimension(
            resolveSize(Math.round(adSize.width * density), widthMeasureSpec),
            resolveSize(Math.round(adSize.height * density), heightMeasureSpec)
        )
    }

    fun setListener(listener: HyprMXBannerListener?) {
        this.listener = listener
    }

    fun loadAd() {
        Log.d("HyprMX", "load banner $placementName")
        HyprMX.main.post {
            if (HyprMX.initialized && StandInAds.fills(placementName)) {
                StandInAds.banner(this)
                listener?.onAdLoaded(this)
            } else {
                listener?.onAdFailedToLoad(this, if (HyprMX.initialized) HyprMXErrors.NO_FILL else HyprMXErrors.SDK_NOT_INITIALIZED)
            }
        }
    }
}
