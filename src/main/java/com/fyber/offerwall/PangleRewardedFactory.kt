package com.fyber.offerwall

/** The Pangle rewarded ads' source that [PangleAdapter] hands each [PangleRewardedAdWrapper]. */
object PangleRewardedFactory
