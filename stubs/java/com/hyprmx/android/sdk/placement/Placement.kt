// Stand-in for the HyprMX SDK's placement: loadAd() fills unless the host turned the name off or it contains
// "nofill" (not before initialisation); showAd() starts the ad at once and closes it when the host says so (a
// rewarded listener is rewarded first).
package com.hyprmx.android.sdk.placement

import android.util.Log
import com.hyprmx.android.sdk.core.HyprMX
import com.hyprmx.android.sdk.core.HyprMXErrors
import org.qtproject.qt5.android.host.StandInAds

class Placement internal constructor(val name: String) {
    private var listener: PlacementListener? = null

    var isAdAvailable: Boolean = false
        private set

    fun setPlacementListener(listener: PlacementListener) {
        this.listener = listener
    }

    fun loadAd() {
        Log.d("HyprMX", "load $name")
        HyprMX.main.post {
            isAdAvailable = HyprMX.initialized && StandInAds.fills(name)
            if (isAdAvailable) listener?.onAdAvailable(this) else listener?.onAdNotAvailable(this)
        }
    }

    fun showAd() {
        Log.d("HyprMX", "show $name")
        val shown = listener
        HyprMX.main.post {
            if (!isAdAvailable) {
                shown?.onAdDisplayError(this, HyprMXErrors.DISPLAY_ERROR)
                return@post
            }
            isAdAvailable = false
            shown?.onAdStarted(this)
            StandInAds.showFullscreen("HyprMX $name", { Log.d("HyprMX", "clicked $name") }) {
                HyprMX.main.post {
                    (shown as? RewardedPlacementListener)?.onAdRewarded(this, "coins", 1)
                    shown?.onAdClosed(this, true)
                }
            }
        }
    }
}
