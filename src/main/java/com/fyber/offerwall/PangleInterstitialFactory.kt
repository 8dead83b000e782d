package com.fyber.offerwall

/** The Pangle interstitials' source that [PangleAdapter] hands each [PangleInterstitialAdapter]. */
object PangleInterstitialFactory
