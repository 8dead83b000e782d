/*
 * Joins load-result, interaction and CachedAd contracts into one interface, adding nothing.
 */
package com.fyber.offerwall;

import com.fyber.fairbid.mediation.abstr.CachedAd;

public interface EventListeningCachedAd<TpnAd, LoadError> extends CachedAdResultListener<TpnAd, LoadError>,
        AdInteractionListener, CachedAd {
}
