package com.fyber.offerwall

import com.fyber.fairbid.mediation.display.NetworkModel

/** Debug text of a list of network models under a title, one node per network. */
object NetworkListFormatter {
    fun format(title: String, networks: List<NetworkModel>?, programmatic: Boolean): String {
        // A null list is treated as empty.
        val nodes = networks.orEmpty().map { network ->
            val children = ArrayList<DebugTreeFormatter.TreeNode>(2).apply {
                add(DebugTreeFormatter.TreeNode("instance id: ${network.instanceId}", emptyList()))
                // Programmatic networks are priced by the auction, so no pricing value is shown.
                if (!programmatic) {
                    add(DebugTreeFormatter.TreeNode("pricing value: ${network.pricingValue}", emptyList()))
                }
            }
            DebugTreeFormatter.TreeNode("Network name: ${network.name}", children)
        }.ifEmpty { listOf(DebugTreeFormatter.TreeNode("None", emptyList())) }
        return DebugTreeFormatter.TreeNode(title, nodes).render()
    }
}
