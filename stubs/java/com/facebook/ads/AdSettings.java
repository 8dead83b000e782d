// Stand-in for the Meta Audience Network SDK's settings: test devices and the data-processing options.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class AdSettings {
    private static final Set<String> testDevices = new HashSet<>();

    private AdSettings() {
    }

    public static synchronized void addTestDevice(String deviceIdHash) {
        testDevices.add(deviceIdHash);
    }

    public static synchronized void clearTestDevices() {
        testDevices.clear();
    }

    public static synchronized boolean isTestMode(Context context) {
        return !testDevices.isEmpty();
    }

    /**
     * Both overloads only log here; the Audience Network SDK keeps the options and sends them with
     * its ad requests.
     */
    public static void setDataProcessingOptions(String[] options) {
        Log.d(MetaStandIn.TAG, "data processing options " + Arrays.toString(options));
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        Log.d(MetaStandIn.TAG, "data processing options " + Arrays.toString(options) + " country " + country + " state " + state);
    }
}
