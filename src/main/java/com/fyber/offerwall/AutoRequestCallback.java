/*
 * Handles the outcome of an ad fetch for one placement. A non-null response with a successful
 * network result stops any pending retry and reports the ad as ready. Any other outcome reports
 * the failure and asks the controller's impressionStore to retry. The retry entry is shared
 * through that store's retry-state map, keyed by placementId.
 */
package com.fyber.offerwall;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Logger;

import java.util.concurrent.Future;

public final class AutoRequestCallback extends FutureUtils.Listener<AdResponse> {
    public final BaseLifecycleEventConsumer controller;
    public final int placementId;

    public AutoRequestCallback(BaseLifecycleEventConsumer controller, SettableFuture<AdResponse> fetchResult, int placementId) {
        super(fetchResult);
        this.controller = controller;
        this.placementId = placementId;
    }

    @Override
    public final void onComplete(AdResponse adResponse, Exception error) {
        // The error argument is never checked: a null response, or one without a successful
        // network result, takes the failure branch.
        if (adResponse != null && adResponse.hasSuccessfulNetworkResult()) {
            AutoRequestController autoRequestController = this.controller.impressionStore;
            // Removing the entry means later lookups for this placement find no retry task. The
            // task is then flagged cancelled, and its future is cancelled with false, so a retry
            // that is already running is not interrupted.
            final RetryTask retryTask = autoRequestController.getRetryStates().remove(placementId);
            if (retryTask != null) {
                retryTask.cancelled = true;
                final Future<?> future = retryTask.retryFuture;
                if (future != null) {
                    future.cancel(false);
                }
                Logger.debug("AutoRequestController - Stopping retry mechanism for " + placementId);
            }
            controller.onAdReady(placementId);
        } else {
            controller.onAdFailed(placementId);
            // The failure is reported first, then a retry is requested for the same placement
            // using the controller's ad type.
            controller.impressionStore.retryRequest(placementId, controller.adType);
        }
    }
}
