/*
 * Looks up the winner summary views of a placement screen once, when the binding is made, from the
 * given root view.
 */
package com.fyber.offerwall

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fyber.fairbid.sdk.R

/** The winner summary of a placement screen. */
internal class AuctionSummaryBinding(val root: View) {
    val summaryContainer: View = root.findViewById(R.id.auction_summary)
    /**
     * summaryLayout and summaryContent are the same view as summaryContainer, not separate
     * children.
     */
    val summaryLayout: View = summaryContainer
    val summaryContent: View = summaryContainer
    val networkIcon: ImageView = root.findViewById(R.id.winner_network_icon)
    val winnerText: TextView = root.findViewById(R.id.winner_text)
    val instanceIdText: TextView = root.findViewById(R.id.winner_instance_id)
    val netPayoutText: TextView = root.findViewById(R.id.winner_net_payout)
}
