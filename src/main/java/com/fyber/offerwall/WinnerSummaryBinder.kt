/*
 * Fills the auction summary view for the winning impression: it shows the summary content, picks a
 * network icon, and writes the winner, instance ID and net payout texts. The network is derived
 * from the impression's demand source, and the icon comes from the test-suite adapter with the
 * matching canonical name. When no adapter matches, the marketplace adapter's icon is used.
 */
package com.fyber.offerwall

import android.view.View
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.sdk.R

internal class WinnerSummaryBinder(
    private val fragment: BasePlacementFragment,
    private val impressionData: ImpressionData
) : () -> Unit {
    override fun invoke() {
        fragment.auctionSummary.run {
            val data = impressionData
            summaryContent.visibility = View.VISIBLE

            val instanceId = data.networkInstanceId
            val demandSource = data.demandSource
            val netPayout = data.netPayout
            val advertiserDomain = data.advertiserDomain

            // Example: a demand source "mock bidder" gives "mock", and one with no space is kept
            // whole. Otherwise the first Network whose marketing name occurs in the demand source
            // supplies the canonical name, or null if none does.
            val canonicalNetworkName: String? =
                if (demandSource?.contains("mock") == true) {
                    // Mock demand sources are reduced to their first word
                    demandSource.substringBefore(" ", demandSource)
                } else {
                    Network.values().find { demandSource?.contains(it.marketingName) == true }
                        ?.canonicalName
                }


            // A null canonical name matches no adapter, which sends the icon lookup to the
            // marketplace fallback.
            val networkAdapter =
                TestSuiteSession.getInstance().adapters.firstOrNull { adapter ->
                    canonicalNetworkName != null && adapter.canonicalName == canonicalNetworkName
                }

            val iconRes = (networkAdapter ?: TestSuiteSession.getInstance().adapters.firstOrNull { adapter ->
                adapter.canonicalName == Network.FYBERMARKETPLACE.canonicalName
            } as MarketplaceAdapter).iconResource

            networkIcon.setImageResource(iconRes)

            winnerText.text =
                root.context.getString(R.string.winner_ad, demandSource)

            // This is a case-sensitive match. When the marketplace rendered the ad, the winner
            // text names the marketplace with the demand source in parentheses and the instance ID
            // is hidden; otherwise the instance ID line is shown.
            if (data.renderingSdk.equals(Network.FYBERMARKETPLACE.marketingName, ignoreCase = false)) {
                winnerText.text =
                    root.context.getString(
                        R.string.winner_ad,
                        "${Network.FYBERMARKETPLACE.marketingName} ($demandSource)"
                    )
                instanceIdText.visibility = View.GONE
            } else {
                instanceIdText.visibility = View.VISIBLE
                instanceIdText.text =
                    root.context.getString(
                        R.string.instance_id,
                        instanceId
                    )
            }
            netPayoutText.text =
                root.context.getString(
                    R.string.net_payout,
                    netPayout.toString()
                )
            // Showing a winner hides the no-fill container.
            fragment.auctionNoFillContainer.visibility = View.GONE
        }
    }
}
