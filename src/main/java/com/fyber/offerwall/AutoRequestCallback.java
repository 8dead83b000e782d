package com.fyber.offerwall;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;

import java.util.concurrent.Future;

/**
 * Handles an auto-request: success stops any pending retry and reports the ad ready, failure
 * reports it and schedules a retry.
 */
public final class AutoRequestCallback extends FutureUtils.Listener<AdResponse> {
    public final BaseLifecycleEventConsumer controller;
    public final int requestId;

    public AutoRequestCallback(BaseLifecycleEventConsumer controller, SettableFuture<AdResponse> requestContext, int requestId) {
        super(requestContext);
        this.controller = controller;
        this.requestId = requestId;
    }

    @Override
    public final void onComplete(AdResponse result, Exception arg2) {
        AdResponse adResponse = (AdResponse) result;
        if (adResponse != null && adResponse.hasSuccessfulNetworkResult()) {
            AutoRequestController autoRequestController = this.controller.impressionStore;
            int n = this.requestId;
            // Removing the task before cancelling it means a retry that is still running sees
            // cancelled and stops.
            final RetryTask retryTask = autoRequestController.getRetryStates().remove(Integer.valueOf(n));
            if (retryTask != null) {
                retryTask.cancelled = true;
                final Future<?> future = retryTask.retryFuture;
                if (future != null) {
                    // false lets a retry that is already running finish instead of being
                    // interrupted.
                    future.cancel(false);
                }
                Logger.debug("AutoRequestController - Stopping retry mechanism for " + n);
            }
            controller.onAdReady(this.requestId);
        } else {
            controller.onAdFailed(this.requestId);
            AutoRequestController autoRequestController2 = controller.impressionStore;
            int requestId = this.requestId;
            Constants.AdType adType = controller.adType;
            // Retries for each failure, and a null response counts as a failure.
            autoRequestController2.retryRequest(requestId, adType);
        }
    }
}
