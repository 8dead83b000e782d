// Stand-in for the Tapjoy SDK's privacy policy: each setting is logged.
package com.tapjoy;

import android.util.Log;

public class TJPrivacyPolicy {
    public void setUserConsent(String consent) {
        Log.d(Tapjoy.TAG, "user consent " + consent);
    }

    public void setBelowConsentAge(boolean below) {
        Log.d(Tapjoy.TAG, "below consent age " + below);
    }

    public void setUSPrivacy(String privacy) {
        Log.d(Tapjoy.TAG, "US privacy " + privacy);
    }
}
