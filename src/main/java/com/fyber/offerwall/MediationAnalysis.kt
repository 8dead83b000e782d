/*
 * Holds the network statuses as a read-only List over the given list.
 */
package com.fyber.offerwall

import java.util.LinkedList

class MediationAnalysis(relevantNetworks: LinkedList<NetworkAdapterStatus>) {
    val relevantNetworks: List<NetworkAdapterStatus> = relevantNetworks
}
