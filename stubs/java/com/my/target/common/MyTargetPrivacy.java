// Stand-in for the myTarget SDK's privacy settings: each is logged.
package com.my.target.common;

import android.util.Log;

/**
 * Each setter here only logs, while the myTarget SDK keeps the flag and applies it to its ad
 * requests.
 */
public final class MyTargetPrivacy {
    private MyTargetPrivacy() {
    }

    public static void setUserAgeRestricted(boolean restricted) {
        Log.d(MyTargetManager.TAG, "user age restricted " + restricted);
    }

    public static void setUserConsent(boolean consent) {
        Log.d(MyTargetManager.TAG, "user consent " + consent);
    }

    public static void setCcpaUserConsent(boolean consent) {
        Log.d(MyTargetManager.TAG, "CCPA user consent " + consent);
    }

    public static void setIabUserConsent(boolean consent) {
        Log.d(MyTargetManager.TAG, "IAB user consent " + consent);
    }
}
