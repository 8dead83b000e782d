// Stand-in for the AppLovin SDK's settings (com.applovin.sdk.AppLovinSdkSettings).
package com.applovin.sdk;

import android.util.Log;

import java.util.List;

public final class AppLovinSdkSettings {

    private boolean muted;

    AppLovinSdkSettings() {
    }

    /**
     * Only logs; AppLovin itself switches verbose logging.
     */
    public void setVerboseLogging(boolean verbose) {
        Log.d("AppLovinSdk", "verbose logging " + verbose);
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setTestDeviceAdvertisingIds(List<String> ids) {
        Log.d("AppLovinSdk", "test devices " + ids);
    }
}
