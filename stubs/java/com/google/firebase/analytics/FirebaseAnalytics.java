// Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics): an event is logged
// with its parameters instead of being sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics
{
    public static final class Event
    {
        public static final String AD_IMPRESSION = "ad_impression";
    }

    public static final class Param
    {
        public static final String AD_PLATFORM = "ad_platform";
        public static final String AD_SOURCE = "ad_source";
        public static final String AD_FORMAT = "ad_format";
        public static final String AD_UNIT_NAME = "ad_unit_name";
        public static final String VALUE = "value";
        public static final String CURRENCY = "currency";
    }

    private static FirebaseAnalytics instance;

    /** One instance for the app. */
    public static synchronized FirebaseAnalytics getInstance(Context context)
    {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    /**
     * logEvent only writes the event to Logcat here, unlike Firebase Analytics, which records it
     * for upload.
     */
    public void logEvent(String name, Bundle params)
    {
        Log.d("FirebaseAnalytics", "logEvent " + name + " " + params);
    }
}
