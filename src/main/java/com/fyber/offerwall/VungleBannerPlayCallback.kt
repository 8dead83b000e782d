/*
 * Of all the PlayAdCallback methods, only onAdClick acts on the banner ad. onAdViewed and onError
 * write debug logs, and the start, reward, end, left-application and creative id callbacks return
 * Unit.
 */
package com.fyber.offerwall

import com.fyber.fairbid.internal.Logger
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.error.VungleException

/** Vungle's callbacks for a banner on screen: a click goes to the banner's click stream; the rest is logged. */
class VungleBannerPlayCallback(private val bannerAd: VungleCachedBannerAd) : PlayAdCallback {
    override fun onAdClick(placementId: String) = bannerAd.onClick()

    override fun onAdViewed(placementId: String) = Logger.debug("VungleCachedBannerAd - onImpression() triggered")

    /**
     * A show error is only logged; nothing here fails, closes or destroys the banner.
     */
    override fun onError(placementId: String, exception: VungleException) =
        Logger.debug("VungleCachedBannerAd - onShowError() triggered - ${exception.localizedMessage}")

    override fun creativeId(creativeId: String?) = Unit

    override fun onAdStart(placementId: String) = Unit

    override fun onAdRewarded(placementId: String) = Unit

    override fun onAdLeftApplication(placementId: String) = Unit

    override fun onAdEnd(placementId: String, completed: Boolean, isCTAClicked: Boolean) = Unit

    override fun onAdEnd(placementId: String) = Unit
}
