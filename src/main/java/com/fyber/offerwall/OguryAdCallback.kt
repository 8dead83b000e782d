/*
 * Bridges Ogury ad listener callbacks to FairBid's fetch future and display event streams for one
 * cached ad. A successful load completes fetchResult once. An error before the load completes
 * fetchResult with a FetchFailure classified by Ogury error code. An error after the load is
 * instead sent as a display error on the ad's display event stream. Display, click and close
 * callbacks are forwarded to the cached ad's adDisplay listeners.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult
import com.ogury.core.OguryError
import com.ogury.ed.OguryAdListener
import java.util.concurrent.atomic.AtomicBoolean

open class OguryAdCallback<Ad : OguryCachedAd>(
    val fetchResult: SettableFuture<DisplayableFetchResult>,
    val oguryCachedAd: Ad
) : OguryAdListener {

    /**
     * Set on the first onAdLoaded. It keeps fetchResult from being set twice and tells onAdError
     * whether a failure belongs to loading or to displaying.
     */
    val loadedFlag = AtomicBoolean(false)

    final override fun onAdLoaded() {
        if (loadedFlag.compareAndSet(false, true)) {
            fetchResult.set(DisplayableFetchResult(oguryCachedAd))
        }
    }

    final override fun onAdDisplayed() {
        oguryCachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS)
    }

    final override fun onAdClosed() {
        // For auto-load ads closed before closeListener completes, the reward result is settled as
        // false first. This must happen before closeListener is set, because after that isDone
        // would be true and the check would be skipped.
        if (oguryCachedAd.autoLoad && !oguryCachedAd.adDisplay.closeListener.isDone) {
            oguryCachedAd.adDisplay.rewardListener.set(false)
        }
        oguryCachedAd.adDisplay.closeListener.set(true)
    }

    /**
     * After a load, error codes map to display error types, for example 2003 to AD_EXPIRED and
     * 2005 to NOT_READY. Each has a default text for when Ogury gives no message, and a null
     * exception becomes an internal error.
     */
    final override fun onAdError(exception: OguryError?) {
        if (loadedFlag.get()) {
            val displayError = exception?.let { error ->
                when (error.errorCode) {
                    2005 -> DisplayResult.Error(
                        DisplayResult.ErrorType.NOT_READY,
                        exception.message
                            ?: "Another ad is already displayed on the screen.",
                        null
                    )
                    2003 -> DisplayResult.Error(
                        DisplayResult.ErrorType.AD_EXPIRED,
                        exception.message
                            ?: "The loaded ad is expired. You must call the show method within 4 hours after the load.",
                        null
                    )
                    2007 -> DisplayResult.Error(
                        DisplayResult.ErrorType.APP_NOT_FOREGROUND,
                        exception.message
                            ?: "You tried to show an ad while the application was in background. Make sure to only call the show method when the application is visible to the user.",
                        null
                    )
                    0 -> DisplayResult.Error(
                        DisplayResult.ErrorType.INTERNAL_ERROR,
                        exception.message ?: "No Internet connection",
                        null
                    )
                    else -> DisplayResult.Error(
                        DisplayResult.ErrorType.INTERNAL_ERROR,
                        exception.message ?: "Some unknown error occurred.",
                        null
                    )
                }
            } ?: DisplayResult.Error(
                DisplayResult.ErrorType.INTERNAL_ERROR,
                "Some unknown error occurred",
                null
            )

            oguryCachedAd.adDisplay.displayEventStream.sendEvent(DisplayResult(displayError))
            return
        }
        // this is an early load error
        val isNoFill = exception?.let { error ->
            when (error.errorCode) {
                2001,
                    2008,
                    2009 -> true
                else -> false
            }
        } ?: true

        // Before a load, a null exception or code 2001, 2008 or 2009 counts as no fill. Any other
        // code is mapped below, for example 0 to NETWORK_ERROR, 2004 to ADAPTER_NOT_STARTED, and
        // unlisted codes to UNKNOWN.
        if (isNoFill) {
            val failure = FetchFailure(
                RequestFailure.NO_FILL,
                exception?.message ?: "No fill"
            )
            fetchResult.set(DisplayableFetchResult(failure))
        } else {
            val failureType = when (exception?.errorCode) {
                2004,
                    2006 -> RequestFailure.ADAPTER_NOT_STARTED
                2002,
                    2005,
                    2007
                 -> RequestFailure.INTERNAL
                0 -> RequestFailure.NETWORK_ERROR
                2003 -> RequestFailure.UNAVAILABLE
                2001,
                    2008,
                    2009 -> RequestFailure.NO_FILL
                else -> RequestFailure.UNKNOWN
            }
            val failure = FetchFailure(
                failureType,
                exception?.message ?: "Unknown error"
            )
            fetchResult.set(DisplayableFetchResult(failure))
        }
    }

    final override fun onAdClicked() {
        oguryCachedAd.adDisplay.clickEventStream.sendEvent(true)
    }
}
