@file:JvmName("RenamedNetworks")

package com.fyber.fairbid.ads.mediation

import com.fyber.fairbid.mediation.Network

/** The name the public callbacks give the network configured as [name]: its marketing name when known. */
fun renamedNetworks(name: String): String = Network.fromName(name)?.marketingName ?: name
