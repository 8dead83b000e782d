// Stand-in for the AppLovin SDK's privacy settings (com.applovin.sdk.AppLovinPrivacySettings): logs what it is told.
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public final class AppLovinPrivacySettings {

    private AppLovinPrivacySettings() {
    }

    /**
     * Only logs; the AppLovin SDK stores the setting for its getters.
     */
    public static void setIsAgeRestrictedUser(boolean ageRestricted, Context context) {
        Log.d("AppLovinSdk", "age restricted user " + ageRestricted);
    }

    public static void setHasUserConsent(boolean consent, Context context) {
        Log.d("AppLovinSdk", "GDPR user consent " + consent);
    }

    public static void setDoNotSell(boolean doNotSell, Context context) {
        Log.d("AppLovinSdk", "do not sell " + doNotSell);
    }
}
