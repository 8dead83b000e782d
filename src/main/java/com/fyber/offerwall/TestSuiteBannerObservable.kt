/*
 * Drives one test-suite banner placement through fetch, show and teardown, and tells observers
 * about each change of the isLoading and isShowing flags. loadBanner starts a fetch sized for the
 * placement. onBannerFetched then either asks the loader to show the banner or reports the
 * failure. The first display event reaches onBannerDisplayed, which keeps the banner and posts a
 * fill, no-fill or adapter-error event. Both callbacks run on callbackExecutor, and destroyBanner
 * resets all state.
 */
package com.fyber.offerwall

import android.view.ViewGroup
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.ads.banner.BannerSize
import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions
import com.fyber.fairbid.common.banner.BannerWrapper
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import com.fyber.offerwall.WaterfallAuction.EntryState.ADAPTER_ERROR
import com.fyber.offerwall.WaterfallAuction.EntryState.FILL
import com.fyber.offerwall.WaterfallAuction.EntryState.NO_FILL
import com.fyber.offerwall.TestSuiteNetworkController.PlacementData

internal class TestSuiteBannerObservable(
        placementData: PlacementData,
        loader: TestSuiteNetworkController
) : TestSuitePlacementObservable(placementData, loader) {

    var banner: BannerWrapper? = null

    /**
     * An earlier banner is destroyed without telling the loader. Observers are notified while
     * loading before the fetch starts.
     */
    fun loadBanner(container: ViewGroup) {
        banner?.destroyBanner(true)

        isLoading = true
        notifyObservers()

        val options = InternalBannerOptions().apply {
            // MREC placements ask for BannerSize.MREC and every other placement asks for SMART.
            // Both are adaptive and use the given container.
            if (placementData.placement.isMrec) {
                setBannerSize(BannerSize.MREC)
            } else {
                setBannerSize(BannerSize.SMART)
            }
            setAdaptive(true)
            setContainer(container)
        }

        loader.fetch(placementData, options)
                .addListener(this::onBannerFetched, callbackExecutor)
    }

    /**
     * If both arguments are null, neither branch runs and isLoading stays true.
     */
    private fun onBannerFetched(fetchResult: FetchResult?, ex: Throwable?) {
        if (fetchResult != null) {
            // On success isLoading stays true. It is cleared only in onBannerDisplayed, once the
            // first display event arrives.
            if (fetchResult.isSuccess) {
                loader.show(placementData)
                        .displayEventStream
                        .firstEventFuture
                        .addListener(this::onBannerDisplayed, callbackExecutor)
            } else {
                isLoading = false
                notifyObservers()

                val fetchFailure = fetchResult.fetchFailure
                if (fetchFailure != null) {
                    // A no-fill result does not call postFetchFailure. Instead it sends message 10
                    // with the instance id to the main-thread event bus.
                    if (fetchFailure.errorType == RequestFailure.NO_FILL) {
                        // No fill: hand the instance id to the main-thread event bus
                        EventBus.eventBusMainThread.apply {
                            val message = obtainMessage(10)
                            message.obj = placementData.instanceId
                            sendMessage(message)
                        }
                    } else {
                        postFetchFailure(fetchFailure)
                    }
                } else {
                    // A failed result that carries no fetchFailure is reported as
                    // FetchFailure.UNKNOWN.
                    postFetchFailure(FetchFailure.UNKNOWN)
                }
            }
        } else if (ex != null) {
            isLoading = false
            notifyObservers()

            postFetchFailure(FetchFailure.UNKNOWN)
        }
    }

    private fun onBannerDisplayed(displayResult: DisplayResult?, ex: Throwable?) {
        // A successful display maps to FILL, and a failed one to NO_FILL plus its error message. A
        // null result maps to ADAPTER_ERROR, using the exception's message.
        if (displayResult != null) {
            if (displayResult.isSuccess) {
                banner = displayResult.bannerWrapper

                // The wrapper is stored before it is attached, so destroyBanner can reach it
                // afterwards.
                banner?.onBannerAttachedToView()

                postEvent(FILL, placementData)
            } else {
                postError(displayResult.errorMessage)
                postEvent(NO_FILL, placementData)
            }
        } else {
            postError(ex!!.message)
            postEvent(ADAPTER_ERROR, placementData)
        }

        // Loading is cleared after every display outcome.
        isLoading = false
        notifyObservers()
    }

    /**
     * The loader's reportBannerDestroy is called only when a banner exists and notifyNetwork is
     * true. The flags and the banner field are reset even when no banner exists.
     */
    fun destroyBanner(notifyNetwork: Boolean) {
        banner?.apply {
            destroyBanner(true)

            if (notifyNetwork) {
                loader.reportBannerDestroy(placementData)
            }
        }

        banner = null

        isShowing = false
        isLoading = false

        notifyObservers()
    }
}
