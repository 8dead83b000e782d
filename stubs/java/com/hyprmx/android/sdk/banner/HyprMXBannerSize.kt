// Stand-in for the HyprMX SDK's banner sizes.
package com.hyprmx.android.sdk.banner

sealed class HyprMXBannerSize(val width: Int, val height: Int) {
    class HyprMXAdSizeCustom(width: Int, height: Int) : HyprMXBannerSize(width, height)
}
