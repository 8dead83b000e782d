package com.fyber.offerwall

import com.fyber.fairbid.mediation.display.NetworkModel

/** Which list of a test-suite ad unit an instance belongs to. */
internal enum class InstanceType { TRADITIONAL, PROGRAMMATIC, MARKETPLACE, NON_TRADITIONAL }

/** The instance kinds in [InstanceType]'s order: a network model's `instanceKind` gives its index. */
internal val InstanceKinds = listOf(
    NetworkModel.TRADITIONAL, NetworkModel.PROGRAMMATIC, NetworkModel.EXCHANGE, NetworkModel.NON_TRADITIONAL
)
