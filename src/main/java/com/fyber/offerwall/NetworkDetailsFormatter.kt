/*
 * Renders a list of network models as a titled text tree for debug output, prefixed with a
 * newline. Each network becomes a node with its name and children for the instance id and, for
 * networks that are not non-traditional, the pricing value. A null or empty list gives either a
 * single None child under the title or an empty string, depending on showNoneWhenEmpty.
 */
package com.fyber.offerwall

import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.offerwall.DebugTreeFormatter.TreeNode

internal fun formatNetworks(
    title: String,
    networks: List<NetworkModel>?,
    showNoneWhenEmpty: Boolean
): String {
    // takeIf sends an empty list down the same path as null, into the run block.
    return networks?.takeIf { it.isNotEmpty() }?.let { data ->
        buildString {
            append("\n")
            append(
                TreeNode(
                    title,
                    data.map { network ->
                        TreeNode(
                            "Network name: ${network.name}",
                            listOf(
                                TreeNode("instance id: ${network.instanceId}", emptyList()),

                                // pricing value is omitted for networks of type 4
                                network.takeIf { it.networkType != NetworkModel.NON_TRADITIONAL }?.let {
                                    TreeNode("pricing value: ${network.pricingValue}", emptyList())
                                }
                            ).filterNotNull()
                        )
                    }
                ).render()
            )
        }
    } ?: run {
        // With an empty list and showNoneWhenEmpty false, the result is "", so no stray newline is
        // added.
        if (showNoneWhenEmpty) {
            "\n" + TreeNode(title, listOf(TreeNode("None", emptyList()))).render()
        } else {
            ""
        }
    }
}
