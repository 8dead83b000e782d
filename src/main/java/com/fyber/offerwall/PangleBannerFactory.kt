package com.fyber.offerwall

/** The Pangle banners' source that [PangleAdapter] hands each [PangleBannerAdWrapper]. */
object PangleBannerFactory
