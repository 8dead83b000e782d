// Stand-in for the Chartboost SDK's ShowEvent (the ad it is about).
package com.chartboost.sdk.events;

public class ShowEvent {
    private final Object ad;

    public ShowEvent(Object ad) {
        this.ad = ad;
    }

    public Object getAd() {
        return ad;
    }
}
