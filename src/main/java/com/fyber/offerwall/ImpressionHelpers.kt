package com.fyber.offerwall

import android.content.Context
import android.telephony.TelephonyManager
import com.fyber.fairbid.ads.PlacementType
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.display.NetworkModel

/** The public placement type of an ad type (banner, interstitial, rewarded). */
val Constants.AdType.placementType: PlacementType
    get() = PlacementType.valueOf(name)

/** Position of a network category in reporting order: traditional, non-traditional, exchange. */
object CategoryUtils {
    private val CATEGORIES = intArrayOf(NetworkModel.TRADITIONAL, NetworkModel.NON_TRADITIONAL, NetworkModel.EXCHANGE)

    // An unknown category gives -1.
    @JvmStatic
    fun indexOf(category: Int): Int = CATEGORIES.indexOf(category)
}

/** The device's country (SIM, then network), as an ISO code; null when unknown. */
fun Utils.Companion.getCountryIso(context: Context?): String? {
    // Returns null when there is no context or no telephony service.
    val telephony = context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null
    // An empty SIM country falls back to the network country, which can itself be empty.
    return telephony.simCountryIso?.takeIf { it.isNotEmpty() } ?: telephony.networkCountryIso
}
