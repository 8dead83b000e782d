// Stand-in for the AdColony SDK's zone (com.adcolony.sdk.AdColonyZone), as a request that was not filled names it.
package com.adcolony.sdk;

public class AdColonyZone {

    private final String zoneId;

    AdColonyZone(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneID() {
        return zoneId;
    }
}
