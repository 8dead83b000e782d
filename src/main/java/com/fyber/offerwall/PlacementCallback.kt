/*
 * When invoked, hides the fragment's auction summary and shows its no-fill container instead.
 */
package com.fyber.offerwall

import android.view.View

internal class PlacementCallback(
    val viewHolder: BasePlacementFragment,
) :
    () -> Unit {
    override fun invoke() {
        viewHolder.auctionSummary.summaryLayout.visibility = View.GONE
        viewHolder.auctionNoFillContainer.visibility = View.VISIBLE
    }
}
