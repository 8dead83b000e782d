/*
 * Fixed Vungle adapter metadata: supported ad types, required permissions and activity, and the
 * SDK version name looked up by class and field name through Utils. It also maps VungleException
 * codes to RequestFailure; the top-level extension simply delegates to that mapping.
 */
package com.fyber.offerwall

import android.Manifest
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Utils
import com.vungle.warren.error.VungleException
import java.util.EnumSet

object VungleHelper {

    val AD_TYPE_CAPABILITIES: EnumSet<Constants.AdType> = EnumSet.of(
        Constants.AdType.INTERSTITIAL,
        Constants.AdType.REWARDED,
        Constants.AdType.BANNER
    )

    val PERMISSIONS = listOf(
        Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.INTERNET,
    )

    val ACTIVITIES = listOf(
        "com.vungle.warren.ui.VungleActivity",
    )

    val MARKETING_VERSION: String = Utils.getValueWithoutInlining(
        "com.vungle.warren.BuildConfig", "VERSION_NAME", "0"
    )

    // Maps the numeric VungleException error code to a request failure
    fun toRequestFailure(e: VungleException): RequestFailure {
        // Codes 1 through 34 each have a listed branch, for example 9 gives ADAPTER_NOT_STARTED
        // and 2 alone gives UNKNOWN. Any other code, such as 0 or 35, falls to else and is
        // reported as NO_FILL, like 1 and 12.
        return when (e.exceptionCode) {
            1, 12 -> RequestFailure.NO_FILL
            2 -> RequestFailure.UNKNOWN
            3, 4, 5, 7, 8, 10, 15, 16, 17, 18,
            19, 25, 26, 27, 29, 30, 31, 32 -> {
                RequestFailure.INTERNAL
            }
            9 -> {
                RequestFailure.ADAPTER_NOT_STARTED
            }
            11, 14, 20, 21, 22, 23, 24, 33 -> {
                RequestFailure.NETWORK_ERROR
            }
            6, 13, 28, 34 -> {
                RequestFailure.CONFIGURATION_ERROR
            }
            else -> RequestFailure.NO_FILL
        }
    }
}

/** The request failure for this exception's code ([VungleHelper.toRequestFailure]). */
fun VungleException.toRequestFailure(): RequestFailure = VungleHelper.toRequestFailure(this)
