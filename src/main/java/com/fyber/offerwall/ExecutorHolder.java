package com.fyber.offerwall;

import java.util.concurrent.ExecutorService;

/**
 * Holds a reference to an executor service
 */
public final class ExecutorHolder {

    public final ExecutorService executor;

    /**
     * Keeps the given executor as passed. This class never shuts it down.
     */
    public ExecutorHolder(ExecutorService executorService) {
        this.executor = executorService;
    }
}
