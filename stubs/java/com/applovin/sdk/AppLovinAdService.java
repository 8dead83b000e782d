// Stand-in for the AppLovin SDK's ad service (com.applovin.sdk.AppLovinAdService): a zone's ad loads on the main
// looper, or fails with 204 (no fill) when the zone id contains "nofill" or the host turned it off.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.qtproject.qt5.android.host.StandInAds;

public final class AppLovinAdService {

    AppLovinAdService() {
    }

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        Log.d("AppLovinSdk", "load zone " + zoneId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (StandInAds.fills(zoneId)) {
                listener.adReceived(new AppLovinAd(zoneId));
            } else {
                listener.failedToReceiveAd(204);
            }
        });
    }
}
