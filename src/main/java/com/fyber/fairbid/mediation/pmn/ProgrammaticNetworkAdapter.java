package com.fyber.fairbid.mediation.pmn;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.EnumSet;

/** A network adapter whose network also bids in the auction (programmatic). */
public interface ProgrammaticNetworkAdapter {
    /** The ad types the network bids for. */
    EnumSet<Constants.AdType> getAllProgrammaticAdTypeCapabilities();

    /** Whether {@code instanceId} may bid for {@code request}. */
    boolean supportsProgrammatic(String instanceId, MediationRequest request);

    /** The bidder data sent in the auction request, or null when the network has none now. */
    ProgrammaticSessionInfo getProgrammaticSessionInfo(NetworkModel network, MediationRequest request);
}
