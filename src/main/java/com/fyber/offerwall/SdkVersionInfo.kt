/*
 * Pairs a caller-supplied app version with a fixed FairBid SDK version string.
 */
package com.fyber.offerwall

class SdkVersionInfo(val appVersion: String) {
    val fairBidSdkVersion = "3.41.2"
}
