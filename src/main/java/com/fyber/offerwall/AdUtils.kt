/*
 * Converts Google Mobile Ads results and device details into values the FairBid side uses. A show
 * error code becomes a DisplayResult error, the device ANDROID_ID becomes an MD5 hex string, and
 * banner options plus screen metrics become an AdSize. Every function keeps no state, and
 * getBannerAdSize reads display metrics through the two private helpers to turn pixel widths into
 * density-independent widths.
 */
package com.fyber.offerwall

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdSize
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

internal object AdUtils {

    @JvmStatic
    fun toDisplayError(adError: AdError?): DisplayResult.Error {
        // A null adError gives a null code, so it lands in the else branch as INTERNAL_ERROR with
        // message "Unknown"; only codes 0 through 4 get their own error types.
        return when (adError?.code) {
            0 -> {
                DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, "Something happened internally", null)
            }

            1 -> {
                DisplayResult.Error(DisplayResult.ErrorType.AD_REUSED,
                        "The rewarded ad has already been shown. RewardedAd objects are one-time use objects and can only be shown once. Instantiate and load a new RewardedAd to display a new ad", null)
            }

            2 -> {
                DisplayResult.Error(DisplayResult.ErrorType.NOT_READY, "The ad has not been successfully loaded", null)
            }

            3 -> {
                DisplayResult.Error(DisplayResult.ErrorType.APP_NOT_FOREGROUND, "The ad can not be shown when the app is not in foreground", null)
            }

            4 -> {
                DisplayResult.Error(DisplayResult.ErrorType.AD_EXPIRED, "There was an error on show", null)
            }

            else -> {
                DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, "Unknown", null)
            }
        }
    }

    @SuppressLint("HardwareIds")
    @JvmStatic
    fun getHashedAndroidId(context: Context): String? {
        var hash: String? = null
        val androidId = context.contentResolver?.let {
            Settings.Secure.getString(
                it, Settings.Secure.ANDROID_ID
            )
        }
        // A missing ANDROID_ID, or a Build.DEVICE starting with "generic", hashes the fixed string
        // "emulator" instead, so all such devices share one hash.
        val androidIdHashSource: String =
                if (androidId == null || Build.DEVICE.startsWith("generic")) {
                    "emulator"
                } else {
                    androidId
                }
        // A missing MD5 algorithm is retried once before giving up
        for (attempt in 0 until 2) {
            try {
                val instance = MessageDigest.getInstance("MD5")
                instance.update(androidIdHashSource.toByteArray())
                // Treats the digest as a positive integer and prints it as 32 uppercase hex
                // digits, zero-padded so leading zero bytes are kept.
                hash = String.format(Locale.US, "%032X", BigInteger(1, instance.digest()))
            } catch (e: NoSuchAlgorithmException) {
                continue
            } catch (e: ArithmeticException) {
            }
            // An ArithmeticException skips the retry and reaches this break with hash still null,
            // so null is returned; null is also returned when both attempts lack MD5.
            break
        }
        return hash
    }

    @JvmStatic
    fun getBannerAdSize(
            activity: Activity,
            screenUtils: ScreenUtils,
            options: InternalBannerOptions?): AdSize {
        // MREC takes precedence over every other option, including isAdaptive.
        if (options?.bannerSize == BannerSize.MREC) {
            return AdSize.MEDIUM_RECTANGLE
        }
        val density = getDensity(activity)
        val adSize: AdSize
        if (options?.isAdaptive == true) {
            // Adaptive width is in dp: the container's pixel width divided by density, e.g. 1080
            // px at density 2.75 gives 392. Without a container, the full screen width is used the
            // same way.
            val inlineAdSizeWidth = options.container?.let {
                (it.width / density).toInt()
            } ?: (getScreenWidth(activity) / density).toInt()
            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, inlineAdSizeWidth)
        } else {
            // Non-adaptive or null options pick a fixed size by device class.
            adSize = if (screenUtils.isTablet) {
                AdSize.LEADERBOARD
            } else {
                AdSize.BANNER
            }
        }
        return adSize
    }

    private fun getScreenWidth(activity: Activity): Float {
        val screenSize = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(screenSize)
        return screenSize.widthPixels.toFloat()
    }

    private fun getDensity(activity: Activity): Float {
        val screenSize = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(screenSize)
        return screenSize.density
    }
}
