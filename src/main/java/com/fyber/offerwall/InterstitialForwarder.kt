/*
 * Passes interstitial events to one FullscreenPlacementFragment. Events whose placement id differs
 * from the fragment entry's placementIdString are ignored. Hide, request start and unavailability
 * go straight to the fragment; availability fetches impression data and reports it. Click, show
 * and show-failure events are dropped.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import java.util.concurrent.ExecutionException

internal class InterstitialForwarder(private val placementFragment: FullscreenPlacementFragment) : InterstitialListener {
    override fun onHide(placementId: String) {
        if (placementFragment.entry().placementIdString == placementId) {
            placementFragment.onHidden()
        }
    }

    override fun onClick(placementId: String) {}

    override fun onRequestStart(placementId: String) {
        if (placementFragment.entry().placementIdString == placementId) {
            placementFragment.onRequestStarted()
        }
    }

    override fun onShow(
        placementId: String,
        impressionData: ImpressionData,
    ) {}

    override fun onShowFailure(
        placementId: String,
        impressionData: ImpressionData,
    ) {}

    override fun onAvailable(placementId: String) {
        if (placementFragment.entry().placementIdString == placementId) {
            try {
                // InterruptedException and ExecutionException are printed and swallowed, so no
                // impression is reported in those cases; a null result throws from !! and is not
                // caught here.
                val impressionData = placementFragment.impressionData()!!
                placementFragment.reportImpression(impressionData)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            } catch (e: ExecutionException) {
                e.printStackTrace()
            }
        }
    }

    override fun onUnavailable(placementId: String) {
        if (placementFragment.entry().placementIdString == placementId) {
            placementFragment.onUnavailable()
        }
    }
}
