// Stand-in for the Chartboost SDK's CacheEvent (the ad it is about).
package com.chartboost.sdk.events;

public class CacheEvent {
    private final Object ad;

    public CacheEvent(Object ad) {
        this.ad = ad;
    }

    public Object getAd() {
        return ad;
    }
}
