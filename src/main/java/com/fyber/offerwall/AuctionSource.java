package com.fyber.offerwall;

/**
 * Different integration points where Auction API response is consumed
 */
public enum AuctionSource {
    /**
     * Labels differ in case: PMN is uppercase and the rest are lowercase.
     */
    AUCTION("auction"),
    PMN("PMN"),
    EXCHANGE("exchange"),
    EXCHANGE_FALLBACK("exchange_fallback");

    AuctionSource(String value) {
        this.value = value;
    }

    public final String value;
}
