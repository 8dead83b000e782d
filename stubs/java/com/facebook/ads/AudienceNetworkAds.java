// Stand-in for the Meta Audience Network SDK's start.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    /**
     * Only logs; the Meta SDK starts itself here.
     */
    public static void initialize(Context context) {
        Log.d(MetaStandIn.TAG, "initialize: " + (context != null ? "started" : "no context"));
    }
}
