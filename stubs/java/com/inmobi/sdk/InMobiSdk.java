// Stand-in for the InMobi SDK's entry point (com.inmobi.sdk.InMobiSdk): init, user data, consent and the bid token.
package com.inmobi.sdk;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

public final class InMobiSdk {
    public enum Gender { MALE, FEMALE }

    public enum LogLevel { NONE, ERROR, DEBUG }

    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";

    static final String TAG = "InMobi";
    private static volatile boolean initialized;

    private InMobiSdk() {
    }

    public static String getVersion() {
        return "10.6.2";
    }

    /** Initialises on the main looper; an empty account id fails with an error. */
    public static void init(Context context, String accountId, JSONObject consent, SdkInitializationListener listener) {
        Log.d(TAG, "init account " + accountId + " consent " + consent);
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = context != null && accountId != null && !accountId.isEmpty();
            listener.onInitializationComplete(initialized ? null : new Error("InMobi account id is empty"));
        });
    }

    public static boolean isSDKInitialized() {
        return initialized;
    }

    /** The bid token an auction sends for InMobi; null before init. */
    public static String getToken() {
        // A fixed string stands in for the token here, where InMobi generates an encoded bid
        // token.
        return initialized ? "inmobi-token" : null;
    }

    /**
     * Consent, age restriction, log level and the targeting setters below only log here; InMobi
     * applies them to its later ad requests.
     */
    public static void updateGDPRConsent(JSONObject consent) {
        Log.d(TAG, "consent " + consent);
    }

    public static void setIsAgeRestricted(boolean ageRestricted) {
        Log.d(TAG, "age restricted " + ageRestricted);
    }

    public static void setLogLevel(LogLevel level) {
        Log.d(TAG, "log level " + level);
    }

    public static void setLocation(Location location) {
        Log.d(TAG, "location " + location);
    }

    public static void setAge(int age) {
        Log.d(TAG, "age " + age);
    }

    public static void setPostalCode(String postalCode) {
        Log.d(TAG, "postal code " + postalCode);
    }

    public static void setGender(Gender gender) {
        Log.d(TAG, "gender " + gender);
    }
}
