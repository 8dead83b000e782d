/*
 * Updates the test-suite banner screen in response to banner events by changing views on the host
 * fragment. Events can name any placement, so the handlers that change the screen first compare
 * the id with the host's placement and ignore other ids. The load and click handlers change
 * nothing on screen.
 */
package com.fyber.offerwall

import android.view.View
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.banner.BannerError
import com.fyber.fairbid.ads.banner.BannerListener
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.sdk.R

internal class TestSuiteBannerListener(private val host: BannerPlacementFragment): BannerListener {

    override fun onError(placementId: String, error: BannerError) {
        // Only an error for the host's own placement triggers the reset.
        if (host.testSuitePlacement.placementIdString == placementId) {
            host.resetState()
        }
    }

    override fun onLoad(placementId: String) {
        Logger.debug("TS - onLoad: $placementId")
    }

    override fun onRequestStart(placementId: String) {
        // Starting a request shows the request status and hides the no-fill area, for the host's
        // placement only.
        if (host.testSuitePlacement.placementIdString == placementId) {
            // Show the request status
            host.placementRequestStatus.container.visibility = View.VISIBLE
            // Hide the no-fill container when starting requests
            host.auctionNoFillContainer.visibility = View.GONE
        }
    }

    override fun onShow(placementId: String, impressionData: ImpressionData) {
        Logger.debug("TS - onShow: $placementId")
        if (host.testSuitePlacement.placementIdString == placementId) {
            // The winner summary is bound later through runDelayed with this impression's data,
            // while the spinner and buttons change at once.
            BasePlacementFragment.runDelayed(WinnerSummaryBinder(host, impressionData))
            // Hide the progress spinner
            host.progressSpinnerPlacementShow.visibility = View.GONE
            // Show the banner area
            host.bannerSpacePlaceHolderView.visibility = View.VISIBLE

            host.destroyPlacementButton.isEnabled = true
            host.destroyPlacementButton.setBackgroundResource(R.drawable.fb_ts_button_background_default)

            // Disabling show after a banner is displayed stops a second show until another handler
            // changes the button.
            host.showPlacementButton.isEnabled = false
            host.showPlacementButton.setBackgroundResource(R.drawable.fb_ts_button_background_disabled)
        }
    }

    override fun onClick(placementId: String) = Unit
}
