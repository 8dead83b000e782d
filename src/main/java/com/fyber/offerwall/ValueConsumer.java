package com.fyber.offerwall;

/**
 * Represents an operation that accepts a single input argument and returns no
 * result.
 */
public interface ValueConsumer<T> {
    /**
     * May have side effects; the returned value is ignored.
     */
    void accept(T object);
}
