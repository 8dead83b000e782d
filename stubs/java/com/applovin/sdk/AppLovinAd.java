// Stand-in for an AppLovin SDK ad (com.applovin.sdk.AppLovinAd): the loaded ad of a zone.
package com.applovin.sdk;

public final class AppLovinAd {

    private final String zoneId;

    public AppLovinAd(String zoneId) {
        this.zoneId = zoneId;
    }

    @Override
    public String toString() {
        return "AppLovinAd " + zoneId;
    }
}
