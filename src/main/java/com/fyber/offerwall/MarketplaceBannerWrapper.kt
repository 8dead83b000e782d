/*
 * Adapts a nullable marketplace banner to BannerWrapper. The centered container is exposed as the
 * real view, and a null banner counts as unavailable, with 0×0 size and no refresh.
 */
package com.fyber.offerwall

import android.view.View
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerAd

internal class MarketplaceBannerWrapper(
    private val marketplaceBanner: MarketplaceBannerAd?,
    private val bannerContainerView: CenteredFrameLayout,
) : BannerWrapper {
    override fun isUsingFullWidth(): Boolean = true

    override fun isViewAvailable(): Boolean = marketplaceBanner != null

    override fun getRealBannerView(): View? = bannerContainerView

    override fun getAdWidth(): Int = marketplaceBanner?.adWidth ?: 0

    override fun getAdHeight(): Int = marketplaceBanner?.adHeight ?: 0

    override fun setSizeChangeListener(listener: BannerWrapper.OnSizeChangeListener?) {
        sizeChangeListener = listener
    }

    private var sizeChangeListener: BannerWrapper.OnSizeChangeListener? = null

    override fun canRefresh(): Boolean = marketplaceBanner?.canRefresh() ?: false

    /**
     * The force flag is ignored, and the method returns true even when there is no banner to
     * destroy.
     */
    override fun destroyBanner(force: Boolean): Boolean {
        marketplaceBanner?.destroy()
        return true
    }
}
