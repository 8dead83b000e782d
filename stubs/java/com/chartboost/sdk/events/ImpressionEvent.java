// Stand-in for the Chartboost SDK's ImpressionEvent (the ad it is about).
package com.chartboost.sdk.events;

public class ImpressionEvent {
    private final Object ad;

    public ImpressionEvent(Object ad) {
        this.ad = ad;
    }

    public Object getAd() {
        return ad;
    }
}
