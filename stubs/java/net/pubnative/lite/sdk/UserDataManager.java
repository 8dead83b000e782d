// Stand-in for the HyBid SDK's consent keeper (net.pubnative.lite.sdk.UserDataManager): consent is logged.
package net.pubnative.lite.sdk;

import android.util.Log;

public class UserDataManager {
    public void grantConsent() {
        Log.d(HyBid.TAG, "GDPR consent granted");
    }

    public void denyConsent() {
        Log.d(HyBid.TAG, "GDPR consent denied");
    }
}
