package com.fyber.fairbid.ads.mediation;

/** Told, for each mediated network, whether it started. */
public interface MediationStartedListener
{
    void onNetworkStarted(MediatedNetwork network);

    /**
     * errorMessage gives the reason this one network did not start.
     */
    void onNetworkFailedToStart(MediatedNetwork network, String errorMessage);
}
