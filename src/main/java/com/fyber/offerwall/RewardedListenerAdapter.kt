/*
 * Forwards rewarded-ad events to a single RewardedAdController, acting only when the event's
 * placement id equals the placementIdString of the controller's named entry. Availability,
 * unavailability, request start and hide are forwarded, and the other callbacks are ignored.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.rewarded.RewardedListener
import java.util.concurrent.ExecutionException

internal class RewardedListenerAdapter(val rewardedAdController: RewardedAdController) :
    RewardedListener {
    override fun onAvailable(placementId: String) {
        val entry = rewardedAdController.namedEntry

        if (entry.placementIdString == placementId) {
            try {
                // If reading impressionData throws InterruptedException or ExecutionException, the
                // stack trace is printed and onAvailable is skipped. A null value makes !! throw a
                // NullPointerException, which these catch clauses do not handle.
                val data = rewardedAdController.impressionData
                rewardedAdController.onAvailable(data!!)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            } catch (e: ExecutionException) {
                e.printStackTrace()
            }
        }

    }

    override fun onUnavailable(placementId: String) {
        val entry = rewardedAdController.namedEntry

        if (entry.placementIdString == placementId) {
            rewardedAdController.onAdUnavailable()
        }

    }

    /**
     * Show, show failure, click and completion events are ignored for every placement.
     */
    override fun onShow(placementId: String, impressionData: ImpressionData) {}

    override fun onShowFailure(placementId: String, impressionData: ImpressionData) {}

    override fun onClick(placementId: String) {}

    override fun onRequestStart(placementId: String) {
        val entry = rewardedAdController.namedEntry

        if (entry.placementIdString == placementId) {
            rewardedAdController.onRequestStarted()
        }
    }

    override fun onHide(placementId: String) {
        val entry = rewardedAdController.namedEntry
        if (entry.placementIdString == placementId) {
            rewardedAdController.onAdHidden()
        }
    }

    override fun onCompletion(placementId: String, completed: Boolean) {}

}
