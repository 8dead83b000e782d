package com.fyber.fairbid.mediation.pmn

import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest

/** An adapter whose network also bids in the auction (programmatic). */
abstract class ProgrammaticNetworkAdapter : NetworkAdapter() {
    /** Whether [instanceId] may bid for [request]. */
    abstract fun supportsProgrammatic(instanceId: String?, request: MediationRequest): Boolean

    /** The bidder data sent in the auction request, or null when the network has none now. */
    abstract fun getProgrammaticSessionInfo(network: NetworkModel, request: MediationRequest): ProgrammaticSessionInfo?
}
