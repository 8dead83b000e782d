package com.fyber.offerwall

/** What VungleAdapter is given to reach the Vungle SDK; the adapter calls the SDK directly. */
class VungleApiWrapper
