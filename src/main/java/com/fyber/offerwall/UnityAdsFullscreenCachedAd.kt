/*
 * Base for fullscreen Unity Ads placements that are shown through the UnityAds SDK and report to a
 * shared AdDisplay. The available flag starts false and gates show(). The ad goes to UnityAds.show
 * only when the flag is true and a foreground activity exists, and in every other case an error
 * result is sent instead. Subclasses supply the completion callback, log tag and ad type.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.adtransparency.interceptors.MetadataProvider
import com.fyber.fairbid.adtransparency.interceptors.unityads.UnityAdsInterceptor
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.unity3d.ads.UnityAds
import java.util.concurrent.atomic.AtomicBoolean

abstract class UnityAdsFullscreenCachedAd(
        metadataProvider: UnityAdsInterceptor,
        val adDisplay: AdDisplay,
        val contextReference: ContextReference,
        val instanceId: String
) : AdInstance() {

    /**
     * Holds the interceptor under its MetadataProvider type.
     */
    val metadataProvider: MetadataProvider = metadataProvider

    abstract fun getShowCompletionCallback(): (UnityAds.UnityAdsShowCompletionState) -> Unit
    abstract fun getLogTag(): String
    abstract val adType: Constants.AdType

    val available = AtomicBoolean(false)


    override fun isAvailable(): Boolean =
        available.get()

    override fun show(): AdDisplay {
        Logger.debug("${getLogTag()} - show() triggered")

        if (available.get()) {
            val currentActivity = contextReference.foregroundActivity
            if (currentActivity != null) {
                // Results arrive later through the listener, which wraps this instance and the
                // subclass's completion callback.
                UnityAds.show(currentActivity, instanceId, UnityAdsShowListener(this, getShowCompletionCallback()))
            } else {
                // Without a foreground activity the show fails at once with an internal error.
                adDisplay.displayEventStream.sendEvent(DisplayResult(
                        DisplayResult.Error(
                                DisplayResult.ErrorType.INTERNAL_ERROR,
                                "There's no activity to start showing the ad",
                                RequestFailure.INTERNAL)
                ))
            }
        } else {
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY)
        }

        // The same adDisplay is returned on every path, so callers read the outcome from its event
        // stream.
        return adDisplay
    }

    open fun onClose() {
        Logger.debug("${getLogTag()} - onClose() for instance id: $instanceId triggered")
        // Marks the display closed for anything observing closeListener.
        adDisplay.closeListener.set(true)
    }
}
