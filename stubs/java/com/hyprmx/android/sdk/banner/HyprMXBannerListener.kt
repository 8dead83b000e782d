// Stand-in for the HyprMX SDK's banner listener.
package com.hyprmx.android.sdk.banner

import com.hyprmx.android.sdk.core.HyprMXErrors

interface HyprMXBannerListener {
    fun onAdLoaded(ad: HyprMXBannerView)
    fun onAdFailedToLoad(ad: HyprMXBannerView, error: HyprMXErrors)
    fun onAdClicked(ad: HyprMXBannerView)
    fun onAdOpened(ad: HyprMXBannerView)
    fun onAdClosed(ad: HyprMXBannerView)
    fun onAdLeftApplication(ad: HyprMXBannerView)
}
