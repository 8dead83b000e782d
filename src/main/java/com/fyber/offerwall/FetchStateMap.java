package com.fyber.offerwall;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Logger;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the fetch state machines and forced failures, and provides checks on a fetch state machine.
 */
public final class FetchStateMap {

    public final FetchResult.Factory resultCallback;

    public final ConcurrentHashMap<FetchKey, FetchStateMachine> stateMachines = new ConcurrentHashMap<>();

    public final ConcurrentHashMap failuresByKey = new ConcurrentHashMap<>();

    public FetchStateMap(FetchResult.Factory resultCallback) {
        this.resultCallback = resultCallback;
    }

    /**
     * Fails the given fetch with a cancellation when the cache is to be discarded and the stored options
     * carry a PMN ad or a marketplace auction response.
     *
     * @return {@code true} if either the request options or the stored options discard the cache
     */
    public static boolean failCanceledFetch(FetchStateMachine fetchStateMachine, FetchOptions requestOptions) {
        final FetchOptions storedOptions = fetchStateMachine.fetchOptions;
        // Either side asking to discard the cache is enough, and the return value reports this
        // even when no failure is recorded below.
        final boolean isCancelable = requestOptions.shouldDiscardCache() || storedOptions.shouldDiscardCache();
        // Only fetches whose stored options carry a PMN ad or a marketplace auction response are
        // failed here. Other cancelable fetches are left untouched, but the caller still gets
        // true.
        if (isCancelable && (storedOptions.getPmnAd() != null || storedOptions.getMarketplaceAuctionResponse() != null)) {
            final FetchFailure storedOptionsFetchFailure = new FetchFailure(RequestFailure.CANCELED, "The request was canceled");
            // The cancellation result is stored only if the machine accepts the move to failed. A
            // machine that refuses it keeps its previous result.
            if (fetchStateMachine.transitionTo(FetchState.failed)) {
                Logger.debug(fetchStateMachine.fetchOptions.getNetworkName() + " - " + fetchStateMachine.fetchOptions.getAdType()
                        + " - setting failure " + storedOptionsFetchFailure);

                fetchStateMachine.fetchResultFuture.set(fetchStateMachine.fetchResultFactory.createFailure(storedOptionsFetchFailure));
            }
        }

        return isCancelable;
    }

    /**
     * Checks whether the given fetch state machine is in state {@link FetchState#ready} while its result is not available.
     */
    public static boolean isReadyButUnavailable(FetchStateMachine fetchStateMachine) {
        final FetchState state;
        // Only the state read is under the machine's lock. The result check below runs outside it,
        // so the two reads may come from different moments.
        synchronized (fetchStateMachine) {
            state = fetchStateMachine.getState();
        }
        return state == FetchState.ready && !fetchStateMachine.getResult().isAvailable();
    }

    /**
     * Method to determine whether the request is overdue
     *
     * @param now the current timestamp
     * @return {@code true} if the request is ongoing and is running for longer than the `no response cache` window or {@code false} if the state machine is not fetching, or the
     * request is running
     * shorter than that window
     */
    public static boolean isFetchOverdue(FetchStateMachine fetchStateMachine, long now) {

        // The lock covers only the state check. startTime and the window are read afterwards
        // without it.
        synchronized (fetchStateMachine) {
            if (fetchStateMachine.getState() != FetchState.fetching) {
                return false;
            }
        }

        // Example: startTime 1000, now 6500 and a window of 5000 give an elapsed time of 5500,
        // which is overdue. An elapsed time of exactly 5000 is not overdue.
        long elapsedTime = now - fetchStateMachine.startTime;
        boolean isOverdue = elapsedTime > fetchStateMachine.noResponseCacheWindow;
        if (isOverdue) {
            Logger.debug(String.format(Locale.ENGLISH, "FetchStateMachine - the current fetch is ongoing for %d ms and is outside of the `no response cache` window of %d ms", elapsedTime, fetchStateMachine.noResponseCacheWindow));
        }

        return isOverdue;
    }

}
