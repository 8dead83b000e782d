/*
 * Base holder for a start time, an end time and optional auction data, all set once. The
 * two-argument constructor leaves options null, and the four-argument form passes its first three
 * arguments on and keeps nothing from flags.
 */
package com.fyber.offerwall;

public abstract class BaseTimedResult {
    public final AuctionData options;
    public final long durationEnd;
    public final long durationStart;

    public AuctionData getOptions() {
        return this.options;
    }

    public BaseTimedResult(final long durationStart, final long durationEnd) {
        this(durationStart, durationEnd, null, 0);
    }

    public BaseTimedResult(final long durationStart, final long durationEnd, final AuctionData options) {
        this.durationStart = durationStart;
        this.durationEnd = durationEnd;
        this.options = options;
    }

    public BaseTimedResult(final long durationStart, final long durationEnd, final AuctionData options, final int flags) {
        this(durationStart, durationEnd, options);
    }
}
