/*
 * Looks up, once at construction, the views of a placement screen's request status block under the
 * given root. For each of the three stages it keeps a row, a text and an icon, and it also keeps
 * the idle and requesting colors. A missing id makes construction fail, because each lookup is
 * stored in a non-null property.
 */
package com.fyber.offerwall

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.fyber.fairbid.sdk.R

/** The request progress rows of a placement screen: waterfall, auction, programmatic load. */
internal class PlacementRequestStatus(root: View) {
    val container: View = root.findViewById(R.id.request_status)
    /**
     * The header is the container itself, not a separate view.
     */
    val headerView: View = container
    val waterfallView: View = root.findViewById(R.id.waterfall_row)
    val waterfallText: TextView = root.findViewById(R.id.waterfall_text)
    val waterfallIcon: ImageView = root.findViewById(R.id.waterfall_icon)
    val auctionView: View = root.findViewById(R.id.auction_row)
    val auctionText: TextView = root.findViewById(R.id.auction_text)
    val auctionIcon: ImageView = root.findViewById(R.id.auction_icon)
    val pmnView: View = root.findViewById(R.id.pmn_row)
    val pmnText: TextView = root.findViewById(R.id.pmn_text)
    val pmnIcon: ImageView = root.findViewById(R.id.pmn_icon)
    /**
     * Both colors are resolved once, without a theme, so later theme changes do not reach them.
     */
    val idleColor: Int = root.resources.getColor(R.color.fb_ts_idle, null)
    val requestingColor: Int = root.resources.getColor(R.color.fb_ts_requesting, null)
}
