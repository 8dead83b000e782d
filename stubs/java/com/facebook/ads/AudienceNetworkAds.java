// Stand-in for the Meta Audience Network SDK's start.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public final class AudienceNetworkAds {
    private static boolean initialized;

    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
        initialized = context != null;
        Log.d(MetaStandIn.TAG, "initialize: " + (initialized ? "started" : "no context"));
    }

    public static boolean isInitialized(Context context) {
        return initialized;
    }
}
