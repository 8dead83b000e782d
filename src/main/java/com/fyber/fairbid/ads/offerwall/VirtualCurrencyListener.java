package com.fyber.fairbid.ads.offerwall;

/** Told about the virtual currency the user earned on the offer wall. */
public interface VirtualCurrencyListener {
}
