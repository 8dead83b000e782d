// Stand-in for Google Mobile Ads' entry point (com.google.android.gms.ads.MobileAds): start answers on the main
// looper; the request configuration and the app's mute and volume are kept for every request.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {

    static final String TAG = "GoogleMobileAds";
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {
    }

    public static VersionInfo getVersion() {
        return new VersionInfo(22, 6, 0);
    }

    public static void disableMediationAdapterInitialization(Context context) {
        Log.d(TAG, "mediation adapters will not start");
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Log.d(TAG, "initialize");
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(new InitializationStatus() { }));
    }

    /**
     * Only logs, and setAppVolume likewise; unlike Google Mobile Ads, nothing is muted and no
     * volume is kept.
     */
    public static void setAppMuted(boolean muted) {
        Log.d(TAG, "app muted " + muted);
    }

    public static void setAppVolume(float volume) {
        Log.d(TAG, "app volume " + volume);
    }

    public static synchronized RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static synchronized void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
