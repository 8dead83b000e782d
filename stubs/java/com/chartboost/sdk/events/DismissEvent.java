// Stand-in for the Chartboost SDK's DismissEvent (the ad it is about).
package com.chartboost.sdk.events;

public class DismissEvent {
    private final Object ad;

    public DismissEvent(Object ad) {
        this.ad = ad;
    }

    public Object getAd() {
        return ad;
    }
}
