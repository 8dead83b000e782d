package com.fyber.fairbid.mediation.pmn

import com.fyber.fairbid.mediation.abstr.NetworkAdapter

/** An adapter whose network also bids in the auction (programmatic). */
abstract class ProgrammaticNetworkAdapter : NetworkAdapter()
