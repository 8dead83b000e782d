/*
 * Creates APS interstitial objects tied to an activity, with the given listener attached.
 */
package com.fyber.offerwall

import android.app.Activity
import com.amazon.device.ads.DTBAdInterstitial
import com.amazon.device.ads.DTBAdInterstitialListener

/** Builds the APS SDK's ads. */
class ApsApiWrapper {
    fun buildInterstitial(activity: Activity, listener: DTBAdInterstitialListener): DTBAdInterstitial =
        DTBAdInterstitial(activity, listener)
}
