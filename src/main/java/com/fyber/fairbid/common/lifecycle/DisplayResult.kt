/*
 * Carries the outcome of one show: a null error means success, and a banner show also carries its
 * wrapper. The shared SUCCESS and NOT_READY instances and the timeout factory cover the common
 * cases. Only results built by timeout have a nonzero display timeout.
 */
package com.fyber.fairbid.common.lifecycle

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.banner.BannerWrapper

/** The outcome of showing an ad: success (with the banner, for banners) or an [error]. */
open class DisplayResult private constructor(
    val error: Error?,
    val bannerWrapper: BannerWrapper?,
    private val displayTimeout: Int
) {
    constructor(error: Error) : this(error, null, 0)
    /**
     * A null wrapper still counts as success, but isBannerResult is then false.
     */
    constructor(bannerWrapper: BannerWrapper?) : this(null, bannerWrapper, 0)

    enum class ErrorType { INTERNAL_ERROR, AD_REUSED, NOT_READY, APP_NOT_FOREGROUND, AD_EXPIRED, REQUEST_ERROR, TIMEOUT }

    class Error(val errorType: ErrorType, val description: String, val requestFailure: RequestFailure? = null) {
        override fun toString(): String = "$errorType: $description"
    }

    val isSuccess: Boolean
        get() = error == null

    val errorMessage: String?
        get() = error?.description

    /** Set when the banner of this result was destroyed. */
    var wasBannerDestroyed: Boolean = false

    open val isBannerResult: Boolean
        get() = bannerWrapper != null

    fun getDisplayTimeout(): Int = displayTimeout

    override fun toString(): String = if (isSuccess) "DisplayResult{success}" else "DisplayResult{$error}"

    companion object {
        /**
         * SUCCESS is one shared instance, so setting wasBannerDestroyed on it is seen by every
         * holder.
         */
        @JvmField
        val SUCCESS = DisplayResult(null, null, 0)

        /**
         * NOT_READY is also shared, and its error carries RequestFailure.UNAVAILABLE for callers
         * that read requestFailure.
         */
        @JvmField
        val NOT_READY = DisplayResult(Error(ErrorType.NOT_READY, "The ad is not ready", RequestFailure.UNAVAILABLE))

        /** A show that timed out after [seconds]. */
        @JvmStatic
        fun timeout(seconds: Int) =
            DisplayResult(Error(ErrorType.TIMEOUT, "The show timed out", RequestFailure.TIMEOUT), null, seconds)
    }
}
