// Stand-in for the Chartboost SDK's ClickEvent (the ad it is about).
package com.chartboost.sdk.events;

public class ClickEvent {
    private final Object ad;

    public ClickEvent(Object ad) {
        this.ad = ad;
    }

    public Object getAd() {
        return ad;
    }
}
