package com.fyber.fairbid.ads.offerwall;

/** Told about the offer wall the app showed. */
public interface OfferWallListener {
    /** The offer wall of {@code placementId} (null without a placement) was closed. */
    void onClose(String placementId);
}
